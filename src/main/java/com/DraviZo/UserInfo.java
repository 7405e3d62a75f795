/*
 * Holds one user's account and game counters in public fields and passes them between Android
 * components as a Parcel. writeToParcel and the Parcel constructor share one 18-slot string array,
 * in the same slot order, with ints as decimal text and isPremium as "1" or "0", so a change to
 * any field must keep both in step. The no-argument constructor and reset both go through
 * initFields, which leaves isLoggedIn false.
 */
package com.DraviZo;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
        public int sessionId;
        public int userId;
        public String name;
        public String password;
        public String email;
        public String country;
        public String avatar;
        public String motd;
        public int players;
        public int friends;
        public int games;
        public int myGameId;
        public int level;
        public int experience;
        public String locale;
        public String timezone;
        public int pendingRequests;
        public boolean isPremium;

        public UserInfo() {
            initFields();
        }

        public UserInfo(Parcel in) {
            // The array length must match the 18 slots written by writeToParcel; parseInt throws
            // NumberFormatException on any number slot that is not a decimal int.
            String[] s = new String[18];
            in.readStringArray(s);
            sessionId = Integer.parseInt(s[0]); userId = Integer.parseInt(s[1]);
            name = s[2]; password = s[3]; email = s[4]; country = s[5]; avatar = s[6];
            motd = s[7]; players = Integer.parseInt(s[8]); friends = Integer.parseInt(s[9]);
            games = Integer.parseInt(s[10]); myGameId = Integer.parseInt(s[11]);
            level = Integer.parseInt(s[12]); experience = Integer.parseInt(s[13]);
            locale = s[14]; timezone = s[15]; pendingRequests = Integer.parseInt(s[16]);
            // Any value other than 1 reads as false.
            isPremium = (Integer.parseInt(s[17]) == 1);
        }

        /**
         * Strings start empty rather than null, so writeToParcel puts no null into the array for
         * an untouched object.
         */
        private void initFields() {
            sessionId = 0; userId = 0; name = "";
            password = ""; email = ""; country = ""; avatar = ""; motd = ""; players = 0;
            friends = 0; games = 0; myGameId = 0; level = 0; experience = 0;
            locale = ""; timezone = ""; pendingRequests = 0;
            isPremium = false;
        }

        public boolean isLoggedIn() {
            // initFields sets sessionId to zero, so a new or reset object counts as not logged in.
            return sessionId != 0;
        }

        public void reset() {
            initFields();
        }

        @Override
        public int describeContents() {
            // 0: the parcel holds only strings and no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            String[] s = new String[18];
            s[0] = String.valueOf(sessionId); s[1] = String.valueOf(userId);
            s[2] = name; s[3] = password; s[4] = email; s[5] = country; s[6] = avatar;
            s[7] = motd; s[8] = String.valueOf(players); s[9] = String.valueOf(friends);
            s[10] = String.valueOf(games); s[11] = String.valueOf(myGameId);
            s[12] = String.valueOf(level); s[13] = String.valueOf(experience);
            s[14] = locale; s[15] = timezone; s[16] = String.valueOf(pendingRequests);
            s[17] = isPremium ? "1" : "0";
            out.writeStringArray(s);
        }

        public static final Parcelable.Creator CREATOR = new UserInfoCreator();
    }
