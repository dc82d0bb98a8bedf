/*
 * Connects game requests to the LCMSDKWrap singleton and carries SDK results back to native code.
 * When JNIProxy.loadJson dispatches a request handler, the handler runs on the UI thread. Each
 * handler reads any fields it needs from the JSON string it is given and makes one call on
 * LCMSDKWrap.getInstance(). The fire* methods go the other way: each puts its arguments into a new
 * JSON object and queues the matching JNIProxy native callback on the Cocos2dx GL thread. The
 * class keeps no state beyond its log tag.
 */
package com.galnetra.gintamadkg.util;

import android.util.Log;

import com.galnetra.gintamadkg.lcm.LCMSDKWrap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static handlers reached by reflection from JNIProxy.loadJson, which looks them up by name with a
 * single String parameter. A handler must be public and static and take exactly one String to be
 * reachable that way. getLinkInfo takes no argument: it returns its value to a direct caller.
 */
public class AndroidAdapter{
    // -------- jnibridge methods -------- //
    private static final String m_tag = "AndroidAdapterJava";

    /*************** 异步方法 *************/
    private static void callNativeAdapterNonCallback(final String inputStr) {
        // The string is logged at verbose level before the assertion. The assertion is only
        // checked when the VM has assertions enabled, and the string then goes unchanged to the
        // native side.
        Log.v(m_tag, inputStr);
        assert(inputStr != null);
        JNIProxy.callNativeAdapterNonCallback(inputStr);
    }

    /**
     * Like the other handlers that ignore their argument, this one still gets the whole request
     * JSON, method key included, and reads nothing from it.
     */
    public static void Login(String jsonStr) {
        LCMSDKWrap.getInstance().doLogin();
    }

    public static void Logout(String jsonStr) {
        LCMSDKWrap.getInstance().doLoginOut();
    }

    public static void goCenter(String jsonStr) {
        LCMSDKWrap.getInstance().gotoCenter();
    }

    public static void Invite(String jsonStr) {
        LCMSDKWrap.getInstance().Invite();
    }

    public static void goBBS(String jsonStr) {
        LCMSDKWrap.getInstance().gotoBBS();
    }

    public static void Share(String jsonStr) {
        try {
            // If the string is malformed, or any of the four keys is missing or null,
            // JSONException is thrown before share runs. The request is then dropped with only a
            // printed stack trace, and no callback is fired from here.
            JSONObject json = new JSONObject(jsonStr);
            LCMSDKWrap.getInstance().share(
                    json.getString("shareMessage"),
                    json.getString("sharePicUrl"),
                    json.getString("shareUrl"),
                    json.getString("gameName")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void Pay(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // getString coerces non-string values, so a numeric productId such as 1001 is passed
            // on as "1001". A missing key skips pay entirely.
            LCMSDKWrap.getInstance().pay(json.getString("productId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void RequestGetBalance(String jsonStr) {
        LCMSDKWrap.getInstance().getCurrentBalance();
    }

    public static void Link(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // type is forwarded untouched; without a type key nothing is linked.
            LCMSDKWrap.getInstance().link(json.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void unLink(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Same rule as Link: a missing type key means unlink is never called.
            LCMSDKWrap.getInstance().unlink(json.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void Load(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Both getString calls run before load, so if either type or oneCode is missing, load
            // is not called at all.
            LCMSDKWrap.getInstance().load(json.getString("type"), json.getString("oneCode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reset(String jsonStr) {
        LCMSDKWrap.getInstance().reset();
    }

    public static void submitScore(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // score is forwarded as a string: {"leaderboardId":"lb1","score":350} reaches
            // submitScore as ("lb1", "350"), because getString coerces the number.
            LCMSDKWrap.getInstance().submitScore(json.getString("leaderboardId"), json.getString("score"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void showAllLeaderboards(String jsonStr) {
        LCMSDKWrap.getInstance().showAllLeaderboards();
    }

    public static void showAchievement(String jsonStr) {
        LCMSDKWrap.getInstance().showAchievement();
    }

    public static void unlockAchievementYesStep(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // This handler and unlockAchievementNoStep differ only in the first argument, 2 here
            // and 1 there. Both need an achievementId key.
            LCMSDKWrap.getInstance().unlockAchievement(2,json.getString("achievementId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void unlockAchievementNoStep(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            LCMSDKWrap.getInstance().unlockAchievement(1,json.getString("achievementId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getLinkInfo() {
         // Runs on the caller's thread, not the UI thread the reflected handlers use.
         return LCMSDKWrap.getInstance().getLinkInfo();
    }

/******************** 异步回调方法 *******************/
    public static void fireCBLicensed(final boolean isLicensed) {
        // The callback is posted with queueEvent instead of being called directly. That way the
        // native cbLicensed runs on the GL rendering thread rather than on whatever thread the SDK
        // reported from.
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // The payload is built inside the queued Runnable, from the captured final
                    // argument, so the string is created on the GL thread, e.g.
                    // {"isLicensed":true}.
                    json.put("isLicensed", isLicensed);
                    JNIProxy.cbLicensed(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBLoginOK(final String userid, final String token, final String announcement) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // JSONObject.put with a null value removes the key instead of storing null. A
                    // null userid, token or announcement is therefore absent from the payload the
                    // native side receives.
                    json.put("userid",userid);
                    json.put("token",token);
                    json.put("announcement",announcement);
                    JNIProxy.cbLoginOK(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBRefreshToken(final String token) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("token",token);
                    JNIProxy.cbRefreshToken(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBLink(final boolean ret, final String msg) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // The ret and msg payload is shared by fireCBLink, fireCBLoad, fireCBPay,
                    // fireCBUnlink and fireCBReset; only the native method called differs. A null
                    // msg leaves the msg key out.
                    json.put("ret",ret);
                    json.put("msg",msg);
                    JNIProxy.cbLink(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBLoad(final boolean ret, final String msg) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret",ret);
                    json.put("msg",msg);
                    JNIProxy.cbLoad(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBPay(final boolean ret, final String msg) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret",ret);
                    json.put("msg",msg);
                    JNIProxy.cbPay(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBBalance(final boolean ret, final long count,final String type) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret",ret);
                    // count is stored as a JSON number, so fireCBBalance(true, 50, "gold") sends
                    // ret true, count 50 and type "gold".
                    json.put("count",count);
                    json.put("type",type);
                    JNIProxy.cbBalance(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    public static void fireCBUnlink(final boolean ret, final String msg) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret",ret);
                    json.put("msg",msg);
                    JNIProxy.cbUnlink(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public static void fireCBReset(final boolean ret, final String msg) {
        Cocos2dxGLSurfaceView  m_pGLView = Cocos2dxGLSurfaceView.getInstance();
        m_pGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret",ret);
                    json.put("msg",msg);
                    JNIProxy.cbReset(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
