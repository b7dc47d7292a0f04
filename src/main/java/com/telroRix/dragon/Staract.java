/*
 * Hosts the Cocos2d-x game and connects it to purchases, statistics and the exit flow on the
 * Android side. onCreate shows a splash, stores this activity in static fields, registers a
 * connectivity receiver, reads the app id and channel, picks a user name, then starts the purchase
 * SDK and a remote-config request whose JSON fills the static config strings that the getters
 * return. hs_order starts a purchase guarded by the isPaying flag, which payHandler clears ten
 * seconds later. The purchase listener passes the outcome to payresult, which notifies Mytools,
 * logs it and shows a toast. Redeem-code and bug-report requests answer through the shared
 * callback field, and onExit asks for confirmation, runs the Lua callback on the GL thread and
 * ends the process.
 */
package com.telroRix.dragon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.docfproduct.sdk.OnResultListener;
import com.docfproduct.sdk.ProductSDK;
import com.hs.dt.tj.IapCountManager;
import com.hs.dt.tj.http.CallBack;
import com.telroRix.util.Tools;
import com.evbebex.ConnectionChangeReceiver;
import com.evbebex.Mytools;
import com.evbebex.NativeInterFace;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.yydocf.api.IapSDkManager;
import com.yydocf.interfaces.OnIapInitListener;
import com.yydocf.interfaces.OnIapPurchaseListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONException;
import org.json.JSONObject;

public class Staract extends Cocos2dxActivity {
	public static final String TAG = "qmdkl_xiaolajiao";
	public static Context mContext;
	private static Mytools mSmsListener = null;
	/**
	 * Stays -1 until the purchase SDK's init listener reports its code; the same listener sets
	 * sdkid.
	 */
	public static int initCode = -1;
	public static String sdkid = "";
	public static String HSOrderID = "";
	public static int sid = 1;
	public static String appid = "100000003";
	public static String appchannel = "";
	public static String username = "";
	/**
	 * FeeConfig, SwitchInfoConfig, ClearType and RedeemCodeType keep these defaults until the
	 * remote-config callback in onCreate overwrites them.
	 */
	public static String FeeConfig = "-1";
	public static String SwitchInfoConfig ="";
	public static String ClearType = "-1";
	public static String RedeemCodeType = "0";
	/**
	 * ExChangeCode and BugStatus are filled by the decoded replies that arrive in callback.
	 */
	public static String ExChangeCode = "";
	public static String BugStatus = "2";
	
	/**
	 * Refers to this same activity; the anonymous classes below use it because this inside them
	 * means the inner object.
	 */
	protected Cocos2dxActivity activity;
	private ConnectionChangeReceiver connectionChangeReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The splash is added before the rest of setup and removes itself after two seconds.
		showSplash();
		Staract.mContext=this;
		NativeInterFace.s_instance = this;
		activity=this;
		PSNative.init(this);
		PSNetwork.init(this);
		registerReceiver();
		mSmsListener = new Mytools(this);
		// Replaces the default appid above with the value Tools.getValue reads for this key.
		appid = Tools.getValue(mContext, "LY_APPID");
		appchannel = Tools.getValue(mContext, "LY_CHANNEL");
		// The IMEI is preferred as the user name, and the IMSI is tried when the IMEI result is
		// the empty string.
		username = Mytools.getImei();
		if(username == "")
		{
			username = Mytools.getImsi();
		}
		sid = 1;
		// An exception anywhere in the SDK setup is only printed, so the analytics setup and
		// payHandler below are still created.
		try{
			IapSDkManager.getInstance().initFromActivity(this, appid,"",new OnIapInitListener() {
				public void setOnListener(int code,String data) {
					Log.i(TAG, "initCode:" + code);
					Log.i(TAG, "sdkid:" + data);
					initCode = code;
					sdkid = data;
				}
			});
			// Registers the PayCodeOperator tables; getGameData and payresult later look up
			// prices, subject names and body names in the same maps by pay id.
			IapSDkManager.getInstance().setPayCodes(PayCodeOperator.EGHashMap, PayCodeOperator.WoHashMap,PayCodeOperator.JDHashMap, PayCodeOperator.MMHashMap,PayCodeOperator.priceHashMap,
					PayCodeOperator.SubjectPayCodes,PayCodeOperator.BodyPayCodes);
			IapCountManager.getInstance().init(this, sdkid);
			// Code 0 means a config string arrived. Its JSON needs all four keys, because
			// getString throws on any missing one before any setter runs. In that case the first
			// three values become empty strings and RedeemCodeType keeps its old value.
			ProductSDK.init(this, appid, new OnResultListener() {
				public void onResult(int code, String config, int extra) {
					Log.i(TAG, "code=" + code + ", config=" + config + ", extra="
							+ extra);
					if (code == 0) {
						Log.i(TAG, "config=" + config);
						if(config != ""){
							try {
								JSONObject json = new JSONObject(config);
								String game_set = json.getString("game_set");
								String paylist = json.getString("paylist");
								String versiontype = json.getString("versiontype");
								String redeemcodetype = json.getString("redeemcodetype");
								Log.i(TAG, "paylist:"+paylist+",versiontype:"+versiontype);
								setSwitchInfoConfig(game_set);
								setFeeConfig(paylist);
								setClearType(versiontype);
								setRedeemCodeType(redeemcodetype);
							 } catch (JSONException e) {
                                 Log.i(TAG, "异常：" + e.getMessage());
                                
                                 setSwitchInfoConfig("");
                                 setFeeConfig("");
                                 setClearType("");
                             }
							Log.i(TAG, "getFeeConfig:"+FeeConfig);
						}
					}
				}
			});
		}catch(Exception e){
			System.out.print("IAP:"+e.getMessage());
		}
		MobclickAgent.setScenarioType(mContext, MobclickAgent.EScenarioType.E_UM_GAME);
		UMGameAgent.init(mContext);
		// Any message delivered here clears isPaying. Each hs_order call posts one with a 10000 ms
		// delay, so a purchase lock is released no later than ten seconds after it was set.
		payHandler  = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				isPaying = false;
			}
			
		};
	}
	
	/**
	 * Purchase lock, set by hs_order and cleared by payHandler or by a result other than 1 or 2.
	 */
	boolean isPaying = false;
	
	Handler payHandler;
	
	/**
	 * While locked, a second call only shows a toast and starts no order. Otherwise it sets the
	 * lock and schedules its release. It then builds an order id from sdkid, the pay id and the
	 * encoded game data, and places the order, whose listener hands the result to payresult.
	 */
	public void hs_order(final String payId){
		if(isPaying){
			Toast.makeText(Staract.mContext, "道具下发中", Toast.LENGTH_SHORT).show();
		}else{
			isPaying = true;
			payHandler.sendEmptyMessageDelayed(0, 10000);
			HSOrderID = IapCountManager.getInstance().CreateOrderID(mContext, sdkid,payId,getGameData(payId));
			IapSDkManager.getInstance().order(this,payId,HSOrderID,new OnIapPurchaseListener(){
				public void setOnListener(int result,String returnid){
					// 1 = success, 2 = failure; any other result releases the lock at once
					if(result != 1 && result != 2){
						isPaying = false;
					}
					payresult(payId,result);
				}
			});
		}
	}

	/**
	 * State 1 reports success and appends the body text as the item gained, 2 reports failure, and
	 * any other value is shown as cancelled. For example, state 0 for a pay id gives the cancelled
	 * text with that id's subject name. Mytools and the statistics log receive the raw state in
	 * every case.
	 */
	public void payresult(final String code,final int state){
		String sname = PayCodeOperator.SubjectPayCodes.get(code);
		String body = PayCodeOperator.BodyPayCodes.get(code);
		String returnStr="";
		String toolStr = "";
		switch(state){
		case 1:
			if(body != ""){
				toolStr ="获得 "+body;
			}
			returnStr="购买道具：[" + sname + "] 成功！"+toolStr;
			break;
		case 2:
			returnStr="购买道具：[" + sname + "] 失败！";
			break;
		default:
			returnStr="购买道具：[" + sname + "] 取消！";
			break;
		}
		mSmsListener.onPayResult(state);
		IapCountManager.getInstance().payLog(mContext, sdkid, code,state);
		Toast.makeText(mContext, returnStr, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Joins the eight fields as key:value pairs separated by commas, in HashMap iteration order,
	 * which is not fixed. A pay id without a price is written as the text null by string
	 * concatenation.
	 */
	public String getGameData(String code){
			String fee = PayCodeOperator.priceHashMap.get(code);
			Map<String, String> gamedata = new HashMap<String, String>();
			gamedata.put("user_name", username);
			gamedata.put("sid", ""+sid);
			gamedata.put("channel_id", appchannel);
			gamedata.put("paying_point", code);
			gamedata.put("imei", Mytools.getImei());
			gamedata.put("mobile_category_id", Tools.GetMobileModel());
			gamedata.put("gold", fee);
			gamedata.put("plat_source", sdkid);
			
			String datastring = "";
			for (Map.Entry<String, String> entry : gamedata.entrySet()) {
				datastring += ","+entry.getKey() + ":" + entry.getValue();
			}
			// Drops the leading comma; the map always has eight entries, so the string is never
			// empty here.
			datastring = datastring.substring(1);
			System.out.println("gamedata = " + datastring);
			try {
				// URL-encodes the joined text, so user_name:abc,sid:1 becomes
				// user_name%3Aabc%2Csid%3A1. If the exception is thrown, the unencoded string is
				// returned.
				datastring = URLEncoder.encode(datastring,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return datastring;
		}

	/**
	 * Forwards the gift id as a string together with the handle id to the package log, passing an
	 * empty string as its second argument.
	 */
	public void buyHandle(final int handleID,final int giftId){

		IapCountManager.getInstance().PackageLog(mContext, "",String.valueOf(giftId),handleID);
	}
	
	/**
	 * handleID 1 records entering the scene and 2 records leaving it. On leaving, status 1 counts
	 * as a finished level and any other status as a failed one. Other handleID values do nothing.
	 */
	public void fightLog(int handleID,int sceneId,String sceneName,int status,int level){
		if(handleID == 1){
			IapCountManager.getInstance().joinpass(mContext, String.valueOf(sceneId),sceneId+"","");
			UMGameAgent.startLevel(sceneId+"");
		}else if(handleID == 2){
			IapCountManager.getInstance().endpass(mContext, String.valueOf(sceneId),sceneName+"",level+"",status+"");
			if(status == 1){
				UMGameAgent.finishLevel(sceneId+"");
			}else{
				UMGameAgent.failLevel(sceneId+"");
			}
		}
	}
	
	public void guideLog(int handleID){
		
		IapCountManager.getInstance().guideLog(mContext,String.valueOf(handleID));
	}
	/**
	 * The reply arrives later in callback with tag 0x064 (100) and ends up in ExChangeCode;
	 * toBug's reply uses 0x065 (101) and sets BugStatus.
	 */
	public void toExchangeCode(String code){
		IapCountManager.getInstance().toExchange(mContext, code, callback);
	}
	public void toBug(String bugText,String qqText){
		IapCountManager.getInstance().toBug(mContext, bugText, qqText, callback);
	}
	
	/**
	 * These setters and getters read and write static fields, so every instance of the class sees
	 * the same values.
	 */
	public void setFeeConfig(String FeeConfigString){
		Log.i(TAG, "setFeeConfig:" + FeeConfigString);
		FeeConfig = FeeConfigString;
	}
	public String getFeeConfig(){
		return FeeConfig;
	}
	
	public void setClearType(String ClearTypeString){
		Log.i(TAG, "setClearType:" + ClearTypeString);
		ClearType = ClearTypeString;
	}
	public String getClearType(){
		Log.i(TAG, "getClearType:" + ClearType);
		return ClearType;
	}
	public void setRedeemCodeType(String type){
		Log.i(TAG, "setClearType:" + type);
		RedeemCodeType = type;
	}
	
	public String getRedeemCodeType() {
		Log.i(TAG, "getClearType:" + ClearType);
		return RedeemCodeType;
	}
	public void setSwitchInfoConfig(String SwitchInfo){
		SwitchInfoConfig = SwitchInfo;
	}

	public String getSwitchInfoConfige() {
		return SwitchInfoConfig;
	}
	      
	public void setExChangeCode(String ExChangeCodeString) {
		ExChangeCode = ExChangeCodeString;
	}
	public String getExChangeCode(){
		return ExChangeCode;
	}
	
	public void setBugStatus(String BugString) {
		BugStatus = BugString;
	}
	public String getBugStatus(){
		return BugStatus;
	}
	
    /**
     * Confirmation comes from GameInterface's exit dialog when sdkid equals the string checked
     * here, and from an AlertDialog otherwise. Both confirm paths do the same work, and cancelling
     * in either does nothing.
     */
    public void onExit(final int luaCallback) {
        if(Staract.sdkid.equals("MIGU result 5")){
        	GameInterface.exit(this, new GameInterface.GameExitCallback() {
    			public void onConfirmExit() {
    				// The Lua function is called first and then released on the GL thread;
    				// luaCallback is not used after the release. The activity finishes and the
    				// process exits only after that, on the GL thread.
    				activity.runOnGLThread(new Runnable() {
    					@Override
						public void run() {
    						Cocos2dxLuaJavaBridge
    						.callLuaFunctionWithString(luaCallback, "");
    						Cocos2dxLuaJavaBridge
    						.releaseLuaFunction(luaCallback);
    						activity.finish();
    						System.exit(0);
    					}
    				});
    				// Unregistering here and clearing the field keeps onDestroy from unregistering
    				// the same receiver a second time.
    				activity.unregisterReceiver(connectionChangeReceiver);
    				connectionChangeReceiver = null;
    			}

    			public void onCancelExit() {

    			}
    		});
        }else{
	    	// Builds and shows the dialog on the UI thread through runOnUiThread, since Android
	    	// dialogs must be shown there.
	    	runOnUiThread(new Runnable(){
	    		public void run(){
	    			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    			builder.setTitle("提示");
	    			builder.setMessage("确定退出吗");
	    			builder.setIcon(android.R.drawable.ic_dialog_info);
	    			builder.setPositiveButton("确定",
	    					new DialogInterface.OnClickListener() {

	    						public void onClick(DialogInterface dialog,
	    								int which) {
	    							activity.runOnGLThread(new Runnable() {
	    								@Override
										public void run() {
	    		    						Cocos2dxLuaJavaBridge
	    		    						.callLuaFunctionWithString(luaCallback, "");
	    		    						Cocos2dxLuaJavaBridge
	    		    						.releaseLuaFunction(luaCallback);
	    		    						activity.finish();
	    		    						System.exit(0);
	    		    					}
	    							});
	    							activity.unregisterReceiver(connectionChangeReceiver);
	    							connectionChangeReceiver = null;
	    						}
	    					});
	    			builder.setNegativeButton("取消",
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,
	    								int which) {
	    							dialog.dismiss();
	    						}
	    					}).show();
	    		}
	    	});
        }
    }
    
    public void moreGame() {
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	System.out.println("###开始调用SDK moreGame()");
            	
            	System.out.println("###结束调用SDK moreGame()");
            }
    	});
    }
    
    
	/**
	 * Shared by toExchangeCode and toBug. A reply with tag 0x064 or 0x065 is Base64-decoded when
	 * it is non-null and non-empty, and otherwise stored as received. Replies with other tags are
	 * only logged.
	 */
	private CallBack callback = new CallBack() {
		public void DataCallBack(String state, int tag) {
			if (tag == 0x064) {
				if(state != null && state != ""){
					// The decoded bytes are turned into text with the platform's default charset.
					state = new String(Base64.decode(state.getBytes(),
							Base64.DEFAULT));
				}
				setExChangeCode(state);
			}else if (tag == 0x065) {
				if(state != null && state != ""){
					state = new String(Base64.decode(state.getBytes(),
							Base64.DEFAULT));
				}
				setBugStatus(state);
			}
			Log.i(TAG, "type:" + tag + ",data:" + state);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		
		// Forwards the pause to both statistics libraries after the base class has paused;
		// onResume mirrors this.
		IapCountManager.getInstance().onPause(mContext,"");
	    MobclickAgent.onPause(mContext);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IapCountManager.getInstance().onResume(mContext);
	    MobclickAgent.onResume(mContext);
	}

	@Override
	protected void onDestroy() {
		// The exit paths unregister the receiver themselves and clear the field.
		if(connectionChangeReceiver != null){
			unregisterReceiver(connectionChangeReceiver);
			connectionChangeReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Looks up the layout and view ids by the name splash at run time rather than through
	 * generated R constants.
	 */
	private void showSplash() {
        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT);
        splashParams.topMargin = 0;
        splashParams.gravity = Gravity.CENTER;
        LayoutInflater inflater = getLayoutInflater();
        int id = getResources().getIdentifier("splash", "layout", getPackageName());
        addContentView(inflater.inflate(id, null), splashParams);
        // The Handler is created on the UI thread in onCreate, so the removal runs there two
        // seconds later. The view with id splash must be a LinearLayout, because findViewById is
        // assigned to that type.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int id_splash_bg = getResources().getIdentifier("splash", "id", getPackageName());
                LinearLayout Splash_Bg = findViewById(id_splash_bg);
                if(Splash_Bg != null)
                {
                    ViewGroup vg = (ViewGroup)Splash_Bg.getParent();
                    vg.removeView(Splash_Bg);
                }
            }
        }, 2000);
    }
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// Requests a 5-6-5 RGB surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
    	// buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	return glSurfaceView;
    }
	private void registerReceiver() {
		// The receiver stays registered for the life of the activity, until one of the exit paths
		// or onDestroy unregisters it.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		connectionChangeReceiver = new ConnectionChangeReceiver();
		registerReceiver(connectionChangeReceiver, filter);
	}
	
}
