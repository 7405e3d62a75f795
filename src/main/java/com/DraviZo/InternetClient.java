package com.DraviZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class InternetClient {

	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILED = -1;
	public static final int RESULT_NETWORK_ERROR = -2;
	public static final int RESULT_UNKNOWN_ERROR = -3;
	public static final int RESULT_EMPTY_RESPONSE = -4;
	public static final int RESULT_SERVER_ERROR = -5;
	public static final int RESULT_ERROR_6 = -6;
	public static final int RESULT_MALFORMED_URL = -7;
	public static final int RESULT_NO_STREAM = -10;
	public static final int RESULT_EMPTY_BODY = -11;
	public static final int RESULT_NO_CONTENT = -12;
	public static final int RESULT_INVALID_ARGS = 11;

	public static final int RETRY_DELAY_MS = 1000;
	public static final int LONG_TIMEOUT_MS = 30000;

	public static final int DEFAULT_WIDTH = 400;
	public static final int DEFAULT_HEIGHT = 400;
	public static final int DEFAULT_SIZE = 850;

	private static final String LOG_PREFIX = "@@@@ LIB";
	private static final int MAX_RETRIES = 8;

    private static final String BASE_URL = "http://games.example/brisca/";
    private static final String ALT_BASE_URL = "http://games.example:8080/brisca/";

    private static final String SERVER_INFO_CMD = "i01";
	private static final String NEWS_CMD = "a01";
	private static final String RANKING_CMD = "a02";
	private static final String STATISTICS_CMD = "a03";

	public static boolean useAltPort = false;

	/**
	 * Check if network is available.
	 *
	 * @param context the context
	 * @return true if a network is connected/connecting
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Perform a login request to the server.
	 *
	 * @param user     username
	 * @param password password
	 * @param locale   value sent as PRG
	 * @param version  value sent as VER
	 * @param uip      output UserInfo with session data on success
	 * @return RESULT_OK on success, or error code
	 */
	public static int login(String user, String password, String locale, int version, UserInfo uip) {
		int res;
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) {
			String parms = "N=" + user + ";P=" + password + ";PRG=" + locale + ";VER=" + version;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("u01", parms, body);
			if (res == RESULT_OK) {
				uip.name = user;
				uip.password = password;
				String res_str = body.toString();
				uip.sessionId = StringParser.getInt(res_str, "SESSIONID=");
				uip.userId = StringParser.getInt(res_str, "USERID=");
				uip.email = StringParser.getString(res_str, "EMAIL=");
				uip.country = StringParser.getString(res_str, "COUNTRY=");
				uip.avatar = StringParser.getString(res_str, "AVATAR=");
				uip.myGameId = StringParser.getInt(res_str, "MYGAMEID=");
				uip.players = StringParser.getInt(res_str, "PLAYERS=");
				uip.friends = StringParser.getInt(res_str, "FRIENDS=");
				uip.games = StringParser.getInt(res_str, "GAMES=");
				uip.motd = StringParser.getString(res_str, "MOTD=");
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Perform a register request to the server.
	 *
	 * @param user     username
	 * @param password password
	 * @param email    email address
	 * @param country  country
	 * @param avatar   avatar data (nullable)
	 * @param locale   value sent as PRG
	 * @param version  value sent as VER
	 * @param uip      output UserInfo with session data on success
	 * @return RESULT_OK on success, or error code
	 */
	public static int register(String user, String password, String email, String country, String avatar, String locale, int version, UserInfo uip) {
		int res;
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(country)) {
			String parms = "N=" + user + ";P=" + password + ";E=" + email + ";C=" + country + ";A=" + (avatar == null ? "" : avatar) + ";PRG=" + locale + ";VER=" + version;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("u03", parms, body);
			if (res == RESULT_OK) {
				uip.name = user;
				uip.password = password;
				uip.email = email;
				uip.country = country;
				String res_str = body.toString();
				uip.sessionId = StringParser.getInt(res_str, "SESSIONID=");
				uip.userId = StringParser.getInt(res_str, "USERID=");
				uip.country = StringParser.getString(res_str, "COUNTRY=");
				uip.avatar = StringParser.getString(res_str, "AVATAR=");
				uip.players = StringParser.getInt(res_str, "PLAYERS=");
				uip.friends = StringParser.getInt(res_str, "FRIENDS=");
				uip.games = StringParser.getInt(res_str, "GAMES=");
				uip.motd = StringParser.getString(res_str, "MOTD=");
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Perform a logout request to the server.
	 *
	 * @param session session ID (must not be 0)
	 * @return RESULT_OK on success, or error code
	 */
	public static int logout(int session) {
		int res;
		if (session != 0) {
			res = requestWithoutBody("u02", "" + session);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Change user password.
	 *
	 * @param session session ID
	 * @param opasswd old password
	 * @param npasswd new password
	 * @param uip     UserInfo to update password on success
	 * @return RESULT_OK on success, or error code
	 */
	public static int changePassword(int session, String opasswd, String npasswd, UserInfo uip) {
		int res;
		if (session != 0 && !TextUtils.isEmpty(opasswd) && !TextUtils.isEmpty(npasswd)) {
			String parms = session + "/PO=" + opasswd + ";PN=" + npasswd;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("u06", parms, body);
			if (res == RESULT_OK) {
				uip.password = npasswd;
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Recover password by email.
	 *
	 * @param email email address
	 * @return RESULT_OK on success, or error code
	 */
	public static int recoverPassword(String email) {
		int res;
		if (!TextUtils.isEmpty(email)) {
			String parms = "" + email;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("u07", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Update user profile.
	 *
	 * @param session session ID
	 * @param name    display name
	 * @param email   email address
	 * @param country country
	 * @param avatar  avatar data (nullable)
	 * @param uip     UserInfo to update on success
	 * @return RESULT_OK on success, or error code
	 */
	public static int updateUser(int session, String name, String email, String country, String avatar, UserInfo uip) {
		int res;
		if (session != 0 && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(country)) {
			String parms = session + "/N=" + name + ";E=" + email + ";C=" + country + ";A=" + (avatar == null ? "" : avatar);
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("u05", parms, body);
			if (res == RESULT_OK) {
				uip.name = name;
				uip.email = email;
				uip.country = country;
				if (!TextUtils.isEmpty(avatar)) {
					uip.avatar = avatar;
				}
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Get the server info string.
	 *
	 * @param body  output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getServerInfo(StringBuffer body) {
		return sendWithRetry(SERVER_INFO_CMD, "", body);
	}

	/**
	 * Cancel a game.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @return RESULT_OK on success, or error code
	 */
	public static int cancelGame(int session, int gameId) {
		int res;
		if (session != 0) {
			res = requestWithoutBody("g15", session + "/G=" + gameId);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Remove a friend by ID.
	 *
	 * @param session  session ID
	 * @param friendId friend's user ID
	 * @return RESULT_OK on success, or error code
	 */
	public static int removeFriend(int session, int friendId) {
		int res;
		if (session != 0 && friendId != 0) {
			String parms = session + "/F=" + friendId;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("f03", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Submit game scores.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @param p1      player 1 score
	 * @param p2      player 2 score
	 * @return RESULT_OK on success, or error code
	 */
	public static int submitScore(int session, int gameId, int p1, int p2) {
		int res;
		if (session != 0) {
			String parms = session + "/G=" + gameId + ";P1=" + p1 + ";P2=" + p2;
			res = requestWithoutBody("g20", parms);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Search for games/players on the server.
	 *
	 * @param session session ID
	 * @param sp      search parameters
	 * @param sr      output search result container
	 * @return RESULT_OK on success, or error code
	 */
	public static int searchGames(int session, SearchParams sp, SearchResult sr) {
		int res;
		if (session != 0 || useAltPort) {
			sr.clear();
			sr.params.copyFrom(sp);
			StringBuffer body = new StringBuffer("");

			String parms = session + "/W=" + sp.paramW + ";P=" + sp.paramP + ";C=" + sp.paramC + ";D=" + sp.paramD + ";POS=" + sp.paramPos;
			res = sendWithRetry("s01", parms, body);
			if (res == RESULT_OK) {
				String res_str = body.toString();
				if (!TextUtils.isEmpty(res_str)) {
					String[] results = res_str.split("\\|");
					if ((results != null) && (results.length > 0)) {
						String entry = results[0];
						sr.total = StringParser.getInt(entry, "TOT=");
						sr.count = StringParser.getInt(entry, "NUM=");
						sr.position = StringParser.getInt(entry, "POS=");
						sr.max = StringParser.getInt(entry, "MAX=");
						sr.limit = StringParser.getInt(entry, "LIM=");
						for (int i = 1; i < results.length; i++) {
							entry = results[i];
							SearchEntry se = new SearchEntry();
							se.position = StringParser.getInt(entry, "P=");
							se.userId = StringParser.getInt(entry, "I=");
							se.name = StringParser.getString(entry, "N=");
							se.country = StringParser.getString(entry, "C=");
							se.statSg = StringParser.getInt(entry, "SG=");
							se.statSp = StringParser.getInt(entry, "SP=");
							se.statSv = StringParser.getInt(entry, "SV=");
							se.statSvp = StringParser.getInt(entry, "SVP=");
							se.statSt = StringParser.getInt(entry, "ST=");
							se.statSl = StringParser.getInt(entry, "SL=");
							se.rank0 = StringParser.getInt(entry, "RK0=");
							se.rank1 = StringParser.getInt(entry, "RK1=");
							se.rank2 = StringParser.getInt(entry, "RK2=");
							se.rank3 = StringParser.getInt(entry, "RK3=");
							if (0 != se.userId) {
								sr.entries.add(se);
							} else {
								break;
							}
						}
					}
				}
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Get the server news string.
	 *
	 * @param body  output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getNews(StringBuffer body) {
		return sendWithRetry(NEWS_CMD, "", body);
	}

	/**
	 * Get the server ranking string.
	 *
	 * @param body  output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getRanking(StringBuffer body) {
		return sendWithRetry(RANKING_CMD, "", body);
	}

	/**
	 * Get the server statistics string.
	 *
	 * @param body  output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getStatistics(StringBuffer body) {
		return sendWithRetry(STATISTICS_CMD, "", body);
	}

	/**
	 * Get the server summary string (same command as the statistics).
	 *
	 * @param body  output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getSummary(StringBuffer body) {
		return sendWithRetry(STATISTICS_CMD, "", body);
	}

	// Friends management

	/**
	 * Get the list of friends.
	 *
	 * @param session  session ID
	 * @param journals output ArrayList of Friend objects
	 * @return RESULT_OK on success, or error code
	 */
	public static int getFriends(int session, ArrayList journals) {
		int res;
		if (session != 0) {
			journals.clear();
			String parms = "" + session;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("f01", parms, body);
			if (res == RESULT_OK) {
				String res_str = body.toString();
				if (!TextUtils.isEmpty(res_str)) {
					String[] results = res_str.split("\\|");
					for (int i = 0; i < results.length; i++) {
						String entry = results[i];
						Friend se = new Friend();
						se.id = StringParser.getInt(entry, "ID=");
						se.name = StringParser.getString(entry, "N=");
						se.status = StringParser.getInt(entry, "ST=");
						if (0 != se.id) {
							journals.add(se);
						} else {
							break;
						}
					}
				}
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Add a friend by username.
	 *
	 * @param session  session ID
	 * @param username friend's username
	 * @return RESULT_OK on success, or error code
	 */
	public static int addFriend(int session, String username) {
		int res;
		if (session != 0 && !TextUtils.isEmpty(username)) {
			String parms = session + "/F=" + username;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("f02", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	// Block control

	/**
	 * Add a user to the block list by ID.
	 *
	 * @param session session ID
	 * @param id      user ID
	 * @return RESULT_OK on success, or error code
	 */
	public static int addBlockById(int session, int id) {
		int res;
		if (session != 0 && id != 0) {
			String parms = session + "/ID=" + id;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("b03", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Add a user to the block list by game.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @return RESULT_OK on success, or error code
	 */
	public static int addBlockByGame(int session, long gameId) {
		int res;
		if (session != 0 && gameId != 0L) {
			String parms = session + "/G=" + gameId;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("b02", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Get the list of blocked users.
	 *
	 * @param session session ID
	 * @param users   output ArrayList of BlockedUser objects
	 * @return RESULT_OK on success, or error code
	 */
	public static int getBlockList(int session, ArrayList users) {
		int res;
		if (session != 0) {
			users.clear();
			String parms = "" + session;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("b01", parms, body);
			if (res == RESULT_OK) {
				String res_str = body.toString();
				if (!TextUtils.isEmpty(res_str)) {
					String[] results = res_str.split("\\|");
					for (int i = 0; i < results.length; i++) {
						String entry = results[i];
						BlockedUser se = new BlockedUser();
						se.id = StringParser.getInt(entry, "ID=");
						se.name = StringParser.getString(entry, "N=");
						if (0 != se.id) {
							users.add(se);
						} else {
							break;
						}
					}
				}
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	// Games management

	/**
	 * Get the list of games.
	 *
	 * @param session session ID
	 * @param games   output ArrayList of GameInfo objects
	 * @return RESULT_OK on success, or error code
	 */
	public static int getGames(int session, ArrayList games) {
		int res;
		if (session != 0) {
			games.clear();
			String parms = "" + session;
			StringBuffer body = new StringBuffer("");

			res = sendWithRetry("g01", parms, body);
			if (res == RESULT_OK) {
				String res_str = body.toString();
				if (!TextUtils.isEmpty(res_str)) {
					String[] results = res_str.split("\\|");
					for (int i = 0; i < results.length; i++) {
						String entry = results[i];
						GameInfo se = new GameInfo();
						se.id = StringParser.getInt(entry, "ID=");
						se.type = StringParser.getInt(entry, "TYPE=");
						se.name = StringParser.getString(entry, "NAME=");
						se.c72 = StringParser.getInt(entry, "C72=") == 1;
						se.w1312 = StringParser.getInt(entry, "W1312=") == 1;
						se.ucha = StringParser.getInt(entry, "UCHA=") == 1;
						se.time = StringParser.getInt(entry, "TIME=");
						se.clientVersion = StringParser.getInt(entry, "CLIVER=");
						se.userName = StringParser.getString(entry, "NUS=");
						se.avatar = StringParser.getString(entry, "AVA=");
						se.rating = StringParser.getString(entry, "RAT=");
						if (0 != se.id) {
							games.add(se);
						} else {
							break;
						}
					}
				}
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Create a new game.
	 *
	 * @param session session ID
	 * @param ogp     game parameters to update with new game ID
	 * @param data    game start data
	 * @return RESULT_OK on success, or error code
	 */
	public static int createGame(int session, GameInfo ogp, String data) {
		int res;
		if (session != 0) {
			ogp.id = 0;
			StringBuffer body = new StringBuffer("");
			String parms = session + "/";
			if (ogp.oldGameId > 0) {
				parms += "OLDGID=" + ogp.oldGameId;
			} else {
				parms += "F=" + ogp.friendId + ";C72=" + (ogp.c72 ? "1" : "0") + ";COU=" + ogp.country + ";W1312=" + (ogp.w1312 ? "1" : "0") + ";UCHA=" + (ogp.ucha ? "1" : "0") + ";T=" + ogp.time;
			}
			parms += ";DATA=" + data;
			res = sendWithRetry("g02", parms, body);
			if (res == RESULT_OK) {
				String res_str = body.toString();
				ogp.id = StringParser.getInt(res_str, "GAMEID=");
				res = RESULT_OK;
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Leave a game.
	 *
	 * @param session session ID
	 * @param gameid  game ID to leave
	 * @return RESULT_OK on success, or error code
	 */
	public static int leaveGame(int session, int gameid) {
		int res;
		if (session != 0) {
			String parms = session + "/G=" + gameid;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("g03", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Join an existing game.
	 *
	 * @param session session ID
	 * @param gameid  game ID to join
	 * @return RESULT_OK on success, or error code
	 */
	public static int joinGame(int session, int gameid) {
		int res;
		if (session != 0) {
			String parms = session + "/G=" + gameid;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("g05", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Get the state of a game; the details are only filled in when READY is 2.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @param state   output game state, cleared first
	 * @return RESULT_OK on success, or error code
	 */
	public static int getGameStatus(int session, int gameId, GameState state) {
		int res;
		state.clear();
		if (session != 0) {
			String parms = session + "/G=" + gameId;
			StringBuffer body = new StringBuffer("");
			res = sendWithRetry("g04", parms, body);
			if (res == RESULT_OK) {
				state.gameId = gameId;
				state.ready = StringParser.getInt(body.toString(), "READY=");
				if (state.ready == 2) {
					String res_str = body.toString();
					state.player = StringParser.getInt(res_str, "PLAYER=");
					state.opponentName = StringParser.getString(res_str, "NAMEOPP=");
					state.opponentAvatar = StringParser.getString(res_str, "AVATAROPP=");
					state.time = StringParser.getInt(res_str, "TIME=");
					state.ucha = StringParser.getInt(res_str, "UCHA=") == 1;
					state.clientVersion = StringParser.getInt(res_str, "CLIVER=");
					state.data = StringParser.getToEnd(res_str, "DATA=");
				}
			}
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Send a move of a game.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @param move    move data
	 * @return RESULT_OK on success, or error code
	 */
	public static int sendMove(int session, int gameId, String move) {
		int res;
		if (session != 0) {
			res = requestWithoutBody("g10", session + "/G=" + gameId + ";M=" + move);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Get the moves of a game.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @param body    output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	public static int getMoves(int session, int gameId, StringBuffer body) {
		int res;
		if (session != 0) {
			String parms = session + "/G=" + gameId;
			res = sendWithRetry("g11", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	/**
	 * Send an optional move and get the moves of a game.
	 *
	 * @param session session ID
	 * @param gameId  game ID
	 * @param move    move data, left out when empty
	 * @param body    output string buffer, also filled on server errors
	 * @return RESULT_OK on success, or error code
	 */
	public static int sendAndGetMoves(int session, int gameId, String move, StringBuffer body) {
		int res;
		if (session != 0) {
			String parms = session + "/G=" + gameId;
			if (!TextUtils.isEmpty(move)) {
				parms += ";M=" + move;
			}
			res = sendWithRetry("g12", parms, body);
			if (res == RESULT_OK)
				res = RESULT_OK;
		} else {
			res = RESULT_INVALID_ARGS;
		}
		return res;
	}

	// Network helpers

	/**
	 * Send a GET request to the server with retry logic.
	 *
	 * @param command    server command
	 * @param parameters URL parameters
	 * @param body       output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	private static int sendWithRetry(String command, String parameters, StringBuffer body) {
		int res = 0;
		int retries;
		for (retries = 0; retries < MAX_RETRIES; retries++) {
			res = executeRequest(command, parameters, body);
			if (res >= RESULT_OK) {
				break;
			} else {
				try {
					// Negative results are retried after a growing delay
					Thread.sleep((retries + 1) * 250);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Execute a GET request to the server.
	 *
	 * @param command    server command
	 * @param parameters URL parameters
	 * @param body       output string buffer
	 * @return RESULT_OK on success, or error code
	 */
	private static int executeRequest(String command, String parameters, StringBuffer body) {
		HttpURLConnection urlConnection = null;
		int res;
		try {
			System.setProperty("http.keepAlive", "false");
			String url = BASE_URL + command;
			if (useAltPort) {
				url = ALT_BASE_URL + command;
			}
			if (!TextUtils.isEmpty(parameters)) {
				String crc = StringParser.checksum(parameters);
				url += ("/" + crc + "/" + URLEncoder.encode(parameters, "UTF-8")
						.replace("+", "%20").replace("%3B", ";").replace("%3D", "="));
			}
			URL urlObj = new URL(url);
			urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setUseCaches(false);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
			if (in == null) {
				res = RESULT_NO_STREAM;
			} else {
				String response = readStreamToString(in);
				if (response == null) {
					response = readStreamToString(in);
					if (response == null) {
						res = RESULT_EMPTY_BODY;
						return res;
					}
				} else if (response.length() == 0) {
					response = readStreamToString(in);
					if (response == null) {
						res = RESULT_NO_CONTENT;
						return res;
					}
				}
				if (TextUtils.isEmpty(response)) {
					res = RESULT_EMPTY_RESPONSE;
				} else if (response.substring(0, 3).equals("OK.")) {
					if (body != null)
						body.append(response.substring(3));
					res = RESULT_OK;
				} else if (response.substring(0, 3).equals("ERR") && response.length() >= 4) {
					// error code sent by the server
					int i2 = response.indexOf(".", 3);
					res = Integer.parseInt(i2 >= 0 ? response.substring(3, i2) : response.substring(3));
					if (command.equals("g12") && i2 >= 0 && body != null)
						body.append(response.substring(i2));
				} else {
					res = RESULT_SERVER_ERROR;  // wrong answer
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			res = RESULT_MALFORMED_URL;
		} catch (IOException e) {
			res = RESULT_NETWORK_ERROR;
		} catch (Exception e) {
			res = RESULT_UNKNOWN_ERROR;
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return res;
	}

	/**
	 * Read an InputStream to a String.
	 *
	 * @param is input stream
	 * @return the full string content
	 */
	private static String readStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStream(is, baos);
		String resString = baos.toString();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
			resString = null;
		}
		return resString;
	}

	/**
	 * Copy an InputStream to an OutputStream.
	 *
	 * @param in  input stream
	 * @param out output stream
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		int buflen = 1024;
		byte[] buf = new byte[buflen];
		int len;
		for (; ; ) {
			len = in.read(buf, 0, buflen);
			if (len == -1) {
				break;
			}
			out.write(buf, 0, len);
		}
	}

	// Helper for no-body requests

	/**
	 * Send a request with no expected response body.
	 *
	 * @param command    server command
	 * @param parameters URL parameters
	 * @return RESULT_OK on success, or error code
	 */
	private static int requestWithoutBody(String command, String parameters) {
		return sendWithRetry(command, parameters, null);
	}

	/**
	 * Read an InputStream line by line to a String and close it.
	 *
	 * @param is input stream
	 * @return the full string content
	 */
	private static String readLinesToString(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
