/*
 * Declares the operations an SDK wrapper must provide: login and account actions, sharing and
 * community screens, purchases, account linking and loading, and leaderboard and achievement
 * calls.
 */
package com.galnetra.gintamadkg.util;

public interface ISDK {
	void initSDK();
	void doLogin();
	int getPlatformID();
	void doLoginOut();
	void switchAccount();
	void share(String shareMessage, String sharePicUrl, String shareUrl, String gameName);
	void gotoBBS();
	void gotoCenter();
	void showFloatButton(boolean isShow);
	void Invite();
	void onPause();
	void onQuit();
	boolean toOfficeUser();

	void pay(String productId);
	void destroy();

	void link(String type);
	void load(String type, String oneCode);
	void submitScore(String leaderboardId, String score);
	void showAllLeaderboards();
	void showAchievement();
	void unlockAchievement(int creative,String achievementId);

}
