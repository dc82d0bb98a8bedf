/*
 * Adapts the LCM SDK to the game's ISDK interface. Game calls (login, linking, unlinking and
 * loading social accounts, reset, pay, balance) go to LCMSDK, User, VCBundle or LCMBankTask, and
 * every result goes back to the game through an AndroidAdapter.fireCB* call. SDK events arrive
 * through EventHandler: onSessionUpdate records the user, token and login state and refetches link
 * info; onSessionError schedules a five-second init retry until the first login; onAnnouncement
 * and onUpdate hold or release the SDK's resume. Link info and the bundle list are cached lazily,
 * so methods that need them fetch them first and then call themselves again. link, unlink and load
 * use the user recorded by onSessionUpdate.
 */
package com.galnetra.gintamadkg.lcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.galnetra.gintamadkg.util.AndroidAdapter;
import com.galnetra.gintamadkg.util.ISDK;
import com.sydelix.lcm.common.Const;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.LCMBankTask;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCMSDKWrap implements ISDK,  LCMSDK.EventHandler{
	
	/**
	 * Set by each constructor call, so getInstance returns the most recently built wrapper, or
	 * null before any is built.
	 */
	private static LCMSDKWrap s_this;
	private final String TAG = "LCMSDKWrap";
	private Activity ctx;
	private String mToken;
	/**
	 * Layout JSON from the latest announcement; it starts empty, so fireCBLoginOK receives an
	 * empty string when no announcement came before login.
	 */
	private String mAnnouncement = "";
	private User mUser = null;
	/**
	 * Set by onSessionUpdate on a new login and cleared by doLogin and doLoginOut, so the next
	 * session update is treated as a full login rather than a token refresh.
	 */
	private boolean mbLogined = false;
	/**
	 * Cached link info for the current user; null means not fetched yet, and each new login resets
	 * it to null before refetching.
	 */
	private List<SocialInfo> mLinkInfo = null;
	/**
	 * Purchasable bundles; null until the first pay fetches them, then kept for the wrapper's
	 * lifetime.
	 */
	private List<VCBundle> mVcBundleList = null;
	/**
	 * Prevents a second LCMSDK.init while one is pending. It is cleared by onSessionUpdate (new
	 * login) or by onSessionError when no retry is scheduled.
	 */
	private boolean mbIniting = false;
	/**
	 * Becomes true on the first session update that is handled as a login; until then every
	 * session error schedules another init.
	 */
	private boolean bInitComplete = false;

	
	public LCMSDKWrap(Activity act){
		ctx = act;
		s_this = this;		
	}
	
	public static LCMSDKWrap getInstance(){
		return s_this;
	}
	
//platform initialize

	@Override
	public void initSDK() {
		// Set before init so doLoginOut starts no second init while this one is pending.
		mbIniting = true;
		LCMSDK.init(ctx, this);
	}
	
//web_interfaces
	
	@Override
	public void destroy() {
		
	}
	
	@Override
	public int getPlatformID() {
		return 0;
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onQuit() {
		
	}
	
	@Override
	public void doLogin() {
		// Only the flag is cleared here; login itself is driven by the SDK's session events.
		mbLogined = false;
	}
	
	@Override
	public void doLoginOut() {
		mbLogined = false;
		// With a known user the existing SDK session is resumed; otherwise a fresh init starts,
		// unless one is already pending.
		if (mUser != null) {
			LCMSDK.resume(ctx);
		}
		else if(!mbIniting) {
			mbIniting = true;
			LCMSDK.init(ctx, this);
		}
	}
	
	@Override
	public void switchAccount() {
	}
	
	@Override
	public void link( final String cType){
		// Finds the cached entry whose social type matches cType, ignoring case; no match reports
		// failure with a text message instead of an error code.
		if(mLinkInfo != null){
			SocialInfo theInfo = null;
			for(final SocialInfo info:mLinkInfo){
				Log.v(TAG,info.getSocialType() + cType);
				if(info.getSocialType().equalsIgnoreCase(cType)){
					theInfo = info;
					break;
				}
			}
			if(theInfo == null){			
				AndroidAdapter.fireCBLink(false, "Error!no the social type");			
				return;			
			}
			final SocialInfo sInfo = theInfo;
			// On success the cached entry receives the new account, so getLinkInfo reports it
			// without a refetch.
			mUser.linkAccount(ctx,theInfo,new User.LinkAccountCallback(){
				@Override
				public void onComplete(String socialType,String socialAccount,LCMError error){
					if (error == null) {// 关联成功
						String msg = "linkAccount success.\nsocialType: " + socialType + "\nsocialAccount: " + socialAccount;
						Log.e(TAG,msg);
						sInfo.setSocialAccount(socialAccount);
						AndroidAdapter.fireCBLink(true,msg);			

					} else {
						String errorMsg = "linkAccount error.\nuserId: " + mUser.getUserId() + "\n"
                                + "errorCode: " + error.getErrorCode() + "\n"
                                + "errorMsg: " + error.getErrorMsg() + "\n"
                                + "errorType: " + error.getErrorType();
						Log.e(TAG,errorMsg);
						AndroidAdapter.fireCBLink(false,""+error.getErrorCode());
					}
				}


			});
		}
		else{
			// Link info not fetched yet: it is fetched and cached, then link re-enters with the
			// same type; a fetch error reports the error code through the link callback.
			mUser.getLinkInfo(ctx, new User.GetLinkInfoCallback() {

			    @Override
			    public void onComplete(List<SocialInfo> linkInfo, LCMError error) {
			        if (error != null) {
			        	String errorMsg = "getLinkInfo failed.\n"
			                            + "errorCode:" + error.getErrorCode() + "\n"
			                            + "errorMsg:" + error.getErrorMsg();
			        	Log.e(TAG,errorMsg);						
						AndroidAdapter.fireCBLink(false,""+error.getErrorCode());	
						
			        } else {	
			        	Log.d(TAG,"getLinkInfo success");
			            LCMSDKWrap.this.mLinkInfo = linkInfo;
			            link(cType);
			        }
			    }
			});
		}
	}
	
	public  void unlink(   final String cType){
		// As in link and load, link info is fetched on first use and the call then re-enters itself.
		if(mLinkInfo == null){
			mUser.getLinkInfo(ctx, new User.GetLinkInfoCallback() {

			    @Override
			    public void onComplete(List<SocialInfo> linkInfo, LCMError error) {
			        if (error != null) {
			        	String errorMsg = "getLinkInfo failed.\n"
			                            + "errorCode:" + error.getErrorCode() + "\n"
			                            + "errorMsg:" + error.getErrorMsg();
			        	Log.e(TAG,errorMsg);						
						AndroidAdapter.fireCBUnlink(false,""+error.getErrorCode());	
						
			        } else {	
			        	Log.d(TAG,"getLinkInfo success");
			            LCMSDKWrap.this.mLinkInfo = linkInfo;
			            unlink(cType);
			        }
			    }
			});
			return;
		}
		SocialInfo theInfo = null;
		for(final SocialInfo info:mLinkInfo){
			Log.v(TAG,info.getSocialType() + cType);
			if(info.getSocialType().equalsIgnoreCase(cType)){
				theInfo = info;
				break;
			}
		}
		if(theInfo == null){			
			AndroidAdapter.fireCBUnlink(false, "Error!no the social type");			
			return;			
		}
		final SocialInfo sInfo = theInfo;
		// The unlink result carries only a success flag; failure reports the SDK error code.
		mUser.unlinkAccount(ctx, sInfo, new User.UnlinkAccountCallback() {

			@Override
			public void onComplete(boolean isSuccess, LCMError error) {
				if (isSuccess) {
					// Clearing the cached account makes getLinkInfo show this type as unlinked.
					sInfo.setSocialAccount("");
					AndroidAdapter.fireCBUnlink(true, "success");			
				} else {
					AndroidAdapter.fireCBUnlink(false, ""+error.getErrorCode());			
				}
			}

		});
	}
	
	@Override
	public void load(final String cType,final String oneCode){
		if(mLinkInfo != null){
			SocialInfo theInfo = null;
			for(final SocialInfo info:mLinkInfo){
				if(info.getSocialType().equalsIgnoreCase(cType)){
					theInfo = info;
					break;
				}
			}
			if(theInfo == null){			
				AndroidAdapter.fireCBLoad(false, "Error!no the social type");			
				return;			
			}
			// For the one-time-code type, the code travels to the SDK in the social account field of
			// a copy, so the cached entry keeps this user's own account.
			if(Const.ONE_TIME_CODE.equalsIgnoreCase(cType)){
				SocialInfo codeInfo = new SocialInfo();
				codeInfo.setSocialType(theInfo.getSocialType());
				codeInfo.setSocialAccount(oneCode);
				theInfo = codeInfo;
			}
			// On success the game is told first, then onSessionUpdate is called directly with the
			// SDK's current token and user, which counts as a new login when the user id differs
			// from mUser. Both outcomes resume the SDK.
			mUser.loadAccount(ctx, theInfo, new User.LoadAccountCallback() {
				@Override
				public void onComplete(User newUser, User oldUser, String accessToken, LCMError error) {
					if (error == null) {
						AndroidAdapter.fireCBLoad(true, "success");			
						onSessionUpdate(LCMSDK.getAccessToken(), LCMSDK.getCurrentUser());
						LCMSDK.resume(ctx);

					} else {
						AndroidAdapter.fireCBLoad(false, ""+error.getErrorCode());			
						LCMSDK.resume(ctx);
					}
				}

			});
		}
		else{
			mUser.getLinkInfo(ctx, new User.GetLinkInfoCallback() {

			    @Override
			    public void onComplete(List<SocialInfo> linkInfo, LCMError error) {
			        if (error != null) {
			        	String errorMsg = "getLinkInfo failed.\n"
			                            + "errorCode:" + error.getErrorCode() + "\n"
			                            + "errorMsg:" + error.getErrorMsg();
			        	Log.e(TAG,errorMsg);						
						AndroidAdapter.fireCBLoad(false,""+error.getErrorCode());	
						
			        } else {	
			        	Log.d(TAG,"getLinkInfo success");
			            LCMSDKWrap.this.mLinkInfo = linkInfo;
			            load(cType,oneCode);
			        }
			    }
			});
		}
	}
	
	/**
	 * Serializes the cached link info as a JSON array of rows with socialType, socialAccount and
	 * an empty detailInfo, with null fields written as empty strings. With nothing cached it
	 * returns "[]"; a row that fails to build is skipped.
	 */
	public String getLinkInfo(){
		JSONArray arr = new JSONArray();
		if(mLinkInfo != null){
			for(SocialInfo info:mLinkInfo){
				try {
					String socialType = info.getSocialType();
					if(socialType == null) socialType = "";
					String socialAccount =info.getSocialAccount();
					if(socialAccount == null) socialAccount = "";
					JSONObject row = new JSONObject();
					row.put("socialType",socialType);
					row.put("socialAccount", socialAccount);
					row.put("detailInfo","");
					arr.put(row);						
				} catch (JSONException e) {
					e.printStackTrace();
				}						
			}
		}
		return arr.toString();
	}
	
	public void reset(){
		// The SDK is resumed only after a successful reset; a failure reports the error code
		// alone.
		LCMSDK.resetUser(ctx, new LCMSDK.OnResetUserComplete() {
			@Override
			public void onComplete( User oldUser,User newUser, String accessToken, LCMError error) {
				if (error == null) {
					// 帳號重置完成
					AndroidAdapter.fireCBReset(true,"success");		
					LCMSDK.resume(ctx);

				} else {
					AndroidAdapter.fireCBReset(false,""+error.getErrorCode());		
				}
			}
		});
	}
	
	public void onResume() {
	}
	
	@Override
	public boolean toOfficeUser() { 
		return false;
	}
	
	@Override
	public void gotoCenter() {
		
	}
	
	@Override
	public void gotoBBS() {
		
	}
	
	@Override
	public void Invite() {
		
	}

	@Override
	public void showFloatButton(boolean bVisible) {
		
	}
	
	@Override
	public void pay( final String productId) {
		System.out.println("hello " + productId);
		// Matches productId against bundle SKUs, ignoring case; as in link, the bundle list is
		// fetched on first use and pay then re-enters itself.
		if(mVcBundleList != null){
			VCBundle theInfo = null;
			for(final VCBundle info:mVcBundleList){
				if(info.getSku().equalsIgnoreCase(productId)){
					theInfo = info;
					break;
				}
			}
			if(theInfo == null){			
				AndroidAdapter.fireCBPay(false,"Error:no this sku " + productId);			
				return;			
			}
			theInfo.purchase(ctx, productId,
				new Wallet.WalletCallback() {
					@Override
					public void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error) {
	                    if (error != null) {
		// 發生錯誤
	                        	AndroidAdapter.fireCBPay(false,error.getErrorMsg());			

	                    } else {
                    	
	                 // 取得支付完成後的資訊：payInfo 內含 orderId： 
	                        String orderId = null;
	                        // optString yields an empty string when orderId is absent; when
	                        // payInfo is null, success is reported with a null order id.
	                        if (payInfo != null) {
	                            orderId = payInfo.optString("orderId");
	                            System.out.println("orderId " + orderId);
	                        }
	                        AndroidAdapter.fireCBPay(true,orderId);			
	                    }
	        
					}
			});
			
		}
		else{
			VCBundle.getAsList(ctx, new VCBundle.VCBundleCallback() {
				@Override
				public void onComplete(List<VCBundle> bundles,LCMError error){

					if (error == null) {
						// 成功
						mVcBundleList = bundles;
						pay(productId);
					} else {
						// 失敗
						AndroidAdapter.fireCBPay(false,error.getErrorMsg());			
					}
				}
			});
		}
	}
	
	public void getCurrentBalance() {
		LCMBankTask.getInstance(ctx).getCurrentBalance(new LCMBankTask.OnGetCurrentBalance() {
			@Override
			public void onComplete(int paidBalance, int freeBalance, String currency) {
				// Paid and free balances are reported as one total, e.g. 30 paid and 5 free gives
				// 35; on error the currency slot carries the error code.
				AndroidAdapter.fireCBBalance(true, paidBalance + freeBalance, currency);
			}

			@Override
			public void onError(LCMError error) {
				AndroidAdapter.fireCBBalance(false, 0, "" + error.getErrorCode());
			}
		});
	}
	
	@Override
	public void share( String shareMessage, String sharePicUrl, String shareUrl, String gameName) {
		
	}
	
	@Override
	public void submitScore( String typeId,  String score) {
		
	}
	
	@Override
	public void unlockAchievement(  int doType,  String doID) {
		
	}
	
	@Override
	public void showAllLeaderboards() {
		
	}
	
	@Override
	public void showAchievement() {
		
	}
	


//SDK Interface


	@Override
	public void onAnnouncement(LCMAnnouncement announcement) {
		// The layout is kept for the next login callback, then resume is released so the SDK
		// continues.
		mAnnouncement = announcement.getLayoutJson();

	    // 请返回给SDK，以便继续走SDK的流程
	    LCMSDK.shouldBlockResume(false);
	    LCMSDK.resume(ctx);
	}



	@Override
	public void onRemoteMessage(String type, String content) {
		
	}

	@Override
	public void onSessionError(LCMError sessionError) {
		Log.d(TAG,"onSessionError");
		Log.d(TAG,sessionError.getErrorCode()+","+sessionError.getErrorType());

		if(!bInitComplete){// 初始化未完成时，5秒后重试
			   // A new Timer per error; the retried init can fail again and schedule another
			   // retry, repeating every five seconds until a login succeeds.
			   Timer timer = new Timer();
			   timer.schedule(new TimerTask() {

			    @Override
			    public void run() {
			     // The Timer thread has no Looper, so the SDK init runs on the UI thread as the
			     // first one did, and the timer then ends its thread.
			     timer.cancel();
			     ctx.runOnUiThread(new Runnable() {
			      @Override
			      public void run() {
			       LCMSDK.init(ctx, LCMSDKWrap.this);
			      }
			     });
			    }
			   }, 5000);

		}
		// Kept set while a retry is scheduled, so doLoginOut starts no second init meanwhile.
		mbIniting = !bInitComplete;
		if (sessionError.getErrorMsg() == null) {
			Log.d(TAG,"getErrorMsg is null");
		}
		else
			Log.v(TAG,sessionError.getErrorMsg());
	}



	@Override
	public void onSessionUpdate(String accessToken, User user) {
		// 取得sdk的资讯
		Log.d(TAG,"onSessionUpdate:"+accessToken);
		// Same user while logged in: only the new token is passed to the game, and the stored
		// user, link info and login state stay as they are.
		if(mbLogined && mUser.getUserId() == user.getUserId()){//又一次登录，只更新token
			AndroidAdapter.fireCBRefreshToken(accessToken );		
		}
		else{
			// Full login: the game receives the user id as a decimal string, the token and the
			// last announcement; state is then replaced and link info fetched in the background. A
			// fetch error leaves mLinkInfo null, so link, unlink and load fetch it on demand.
			AndroidAdapter.fireCBLoginOK(Long.toString(user.getUserId()), accessToken, mAnnouncement);	
			bInitComplete = true;
			mToken = accessToken;
			mUser = user;
			mbIniting = false;
			mLinkInfo = null;
			mbLogined = true;
			mUser.getLinkInfo(ctx, new User.GetLinkInfoCallback() {

			    @Override
			    public void onComplete(List<SocialInfo> linkInfo, LCMError error) {
			        if (error != null) {
			        	String errorMsg = "getLinkInfo failed.\n"
			                            + "errorCode:" + error.getErrorCode() + "\n"
			                            + "errorMsg:" + error.getErrorMsg();
			        	Log.e(TAG,errorMsg);						
						
			        } else {	
			        	Log.d(TAG,"getLinkInfo success");
			            LCMSDKWrap.this.mLinkInfo = linkInfo;
			        }
			    }
			});
		}
		
	}

	@Override
	public void onUpdate(LCMUpdater updater) {
		Log.v(TAG,"onUpdate");
		// Resume is held until the version check decides; it is released at once when the versions
		// match, or later by the Skip button.
		LCMSDK.shouldBlockResume(true);

		//从raw中拿到appInfo里面的appVersion信息，和updater中的appVersion比较，如果不同则需要显示。
		String appInfoStr= Utils.getAppInfoFromRaw(ctx);
		Map<String,String> appInfo=new HashMap<String, String>();
		if(!Utils.isEmpty(appInfoStr)){
			appInfo.clear();
			// Parses a flat JSON object by hand. {"appVersion":"1.2"} gives appVersion=1.2. A pair
			// with no colon stores a null value and a value keeps any colon after the first; keys
			// containing colons, or keys or values containing commas or braces, do not parse as pairs.
			String[] appInfoArr=appInfoStr.replace("{", "").replace("}", "").split(",");
			for(String s:appInfoArr){
				String[] keyValuePair=s.replace("\"", "").split(":", 2);
				// Copying into a two-slot array lets a pair with only a key be read without an
				// index error.
				String[] tempPair=new String[2];
				System.arraycopy(keyValuePair, 0, tempPair, 0, keyValuePair.length);
				appInfo.put(tempPair[0], tempPair[1]);
			}
		}
		String appVersion=appInfo.get("appVersion");

		// A missing appVersion is null, which never equals the target version, so the update
		// dialog is shown in that case.
		if(!updater.getTargetAppVersion().equals(appVersion)){
			// App版本号不一致
			showUpdateDialog(updater);
		}
		else{
			// 请返回给SDK，以便继续走SDK的流程
			LCMSDK.shouldBlockResume(false);
			LCMSDK.resume(ctx);
		}

	}

	// onUpdate comes on the SDK's worker thread, so the dialog is built on the UI thread.
	private void showUpdateDialog(final LCMUpdater updater) {
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
						.setMessage(updater.getDescription())
						.setCancelable(false)
						.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updater.download(new LCMUpdater.ProcessChangeListener() {
									@Override
									public void onProcessChange(long current, long total) {
										// Install starts once the download reports current equal
										// to total.
										if (current == total) {
											updater.install(ctx);
										}
									}

									@Override
									public void onError(LCMError error) {
										Log.e(TAG, "update download: " + error.getErrorMsg());
										// After a download error the same dialog is shown again;
										// it cannot be cancelled, so retrying or skipping are the
										// only ways on.
										showUpdateDialog(updater);
									}
								});
							}
						});
				// Skip is offered only when the updater allows it, and skipping releases the held
				// resume.
				if (updater.isCanSkip()) {
					builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LCMSDK.shouldBlockResume(false);
							LCMSDK.resume(ctx);
						}
					});
				}
				builder.show();
			}
		});
	}



}
