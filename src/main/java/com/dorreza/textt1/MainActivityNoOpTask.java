/*
 * Runnable holding a MainActivity reference whose run method does nothing.
 */
package com.dorreza.textt1;

class MainActivityNoOpTask implements Runnable {
    final MainActivity activity;

    MainActivityNoOpTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
