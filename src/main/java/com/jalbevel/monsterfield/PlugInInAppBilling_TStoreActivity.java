/*
 * Runs a single in-app purchase for the Unity game and reports the outcome to the Unity object
 * "AndroidManager". onCreate reads the app and product ids from the launching intent and sends a
 * payment request through IapPlugin. The plugin callback checks the reply and posts coded messages
 * to mUiHandler. For a successful purchase, mUiHandler builds a receipt JSON in jsonPurchase and
 * starts ReceiptConfirm, which posts it over HTTP in the background. ReceiptConfirm then tells
 * Unity the verdict and returns to PlugInKaKaoActivity, so the activity normally lives for one
 * purchase. jsonPurchase, appId and recvBuyItemID are shared between the callback, the handler and
 * the task.
 */
package com.jalbevel.monsterfield;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.skplanet.dev.guide.helper.ConverterFactory;
import com.skplanet.dev.guide.pdu.Response;
import com.skplanet.dev.guide.pdu.VerifyReceipt;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugInInAppBilling_TStoreActivity extends Activity {

	static final String TAG = "MSTF";
	String tag = null;
	Intent intent;
	/**
	 * Static, and set both in onCreate and in PaymentRequest; the handler later writes it into the
	 * receipt JSON under "appid".
	 */
	static String appId;
	/**
	 * Product id of the item being bought; sent in the payment request, stored as "productId" in
	 * the receipt JSON, and passed to Unity's PurchaseComplete.
	 */
	String recvBuyItemID;
	String recvPayloadKey;
	String recvUniqueUID;
	Date curMillis;
	
	/**
	 * Reset to 0 at the start of each PaymentRequest and set to -1 by its error paths;
	 * CommandRequest declares a local of the same name, so it never touches this one.
	 */
	static int ret_code;
	
	public Activity mActivity;
	private CommandRequestUtil mCommandRequestUtil = new CommandRequestUtil();	
	private PaymentRequestUtil mPaymentRequestUtil = new PaymentRequestUtil();
	/**
	 * Single instance: filled when message 101 arrives and read again in onPostExecute, so both
	 * must see the same purchase; put() overwrites keys, so it keeps four keys.
	 */
	private JSONObject jsonPurchase = new JSONObject();
	private IapPlugin mPlugin;		
	
	/**
	 * Posts to the UI thread so it can be called from plugin callbacks and from onPostExecute
	 * alike. CLEAR_TOP with SINGLE_TOP brings an existing PlugInKaKaoActivity to the front,
	 * clearing activities above it instead of stacking a new one, and finish() closes this screen.
	 */
	public void openActivity_Main()
	{
		Log.d(TAG,"openActivity_Main.....메인 액티비티로 돌아가기");
		final Activity activity = this;
		runOnUiThread(new Runnable()	{
	        public void run()
	        {
	        	intent = new Intent(activity, PlugInKaKaoActivity.class); 
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
	        }
		});	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlugin = IapPlugin.getPlugin(this, "development");
		mActivity = this;
		intent = getIntent();
		appId = intent.getStringExtra("recvAppID");
		recvBuyItemID = intent.getStringExtra("recvBuyItem");
		recvPayloadKey = intent.getStringExtra("recvPayload");
		recvUniqueUID = intent.getStringExtra("recvUUID");
		Log.d(TAG,"PluginActivityTstore Oncreate");
		
		// The purchase outcome arrives later through the callback and mUiHandler; the returned
		// code only reflects whether the request was accepted.
		PaymentRequest(appId, recvBuyItemID);
		
	}														

	/**
	 * Builds the request string with three empty optional fields and hands it to the plugin.
	 * Returns 0 when the plugin gives back a bundle with a non-empty "req.id", otherwise -1.
	 */
	private int PaymentRequest(String appid, String pid) {
		
		ret_code = 0;
		appId = appid;
		String parameter = mPaymentRequestUtil.makePaymentRequest(appid, pid,
				"", "", "");
		Log.d(TAG,"PluginActivityTstore parameter = "+ parameter);
		Bundle req = mPlugin.sendPaymentRequest(parameter,
				new IapPlugin.RequestCallback() {
					public void onResponse(IapResponse data) {
						Log.d(TAG, "PluginActivityTstore onResponse start ");
						
						// Missing or empty content posts message 100, which the handler only logs,
						// then leaves the activity.
						if (data == null || data.getContentLength() <= 0) {
							mUiHandler
							.obtainMessage(
									100,
									"onResponse() response data is null").sendToTarget();
							Log.d(TAG,"PluginActivityTstore onResponse() response data is null");
							openActivity_Main();
							return;
						}
						
						Response response = ConverterFactory.getConverter().fromJson(
								data.getContentToString());
						if(response == null)
						{
							mUiHandler
								.obtainMessage(100,
										"onResponse() invalid response data")
										.sendToTarget();
							Log.d(TAG,"PluginActivityTstore onResponse() invalid response data");
							openActivity_Main();
							return;
						}
						
						// "0000" is the only code treated as success; any other code is first
						// turned into a Unity failure text by errorMsg, then message 200 shows a
						// toast.
						if (!response.result.code.equals("0000"))
						{							
							errorMsg(response.result.code);						
							mUiHandler
								.obtainMessage(200,
										"Failed to request to purchase a item")
										.sendToTarget();
							Log.d(TAG,"PluginActivityTstore onResponse() Failed to request to purchase a item");
							openActivity_Main();
							return;
						}	

						// Message 101 carries the parsed Response itself; the activity stays open
						// until receipt verification finishes.
						mUiHandler.obtainMessage(101, response).sendToTarget();													
					}

					// Only logs and stores -1 in ret_code; it posts no message and does not leave
					// the activity.
					public void onError(String reqid, String errcode, String errmsg) {						
						Log.d(TAG,"PluginActivityTstore onResponse() errcode = "+ errcode +" errmsg = "+ errmsg);
						ret_code = -1;	
				}
			});

		if (req == null) {
			Log.d(TAG,"PluginActivityTstore onResponse() req null ");
			ret_code = -1;
			return ret_code;
		}

		String mRequestId = req.getString("req.id");
		if (mRequestId == null || mRequestId.length() == 0) {
			Log.d(TAG,"PluginActivityTstore onResponse() mRequestId null ");
			ret_code = -1;
			return ret_code;
		}

		return ret_code;
		
	}

	/**
	 * Sends a command request for the given method and cancel flag. Returns 0 only when the
	 * plugin's bundle has a non-empty "req.id", else -1. A reply is posted as message 110 holding
	 * both the raw JSON and the converted Response text, which the handler forwards to Unity's
	 * CommandComplete.
	 */
	int CommandRequest(String appid, String productid, String method,
			int cancel_flag) {
		int ret_code = -1;

		String parameter = mCommandRequestUtil.makeCommandRequest(appid, productid, method,
						cancel_flag);

		Bundle req = mPlugin.sendCommandRequest(parameter,
				new IapPlugin.RequestCallback() {
					public void onResponse(IapResponse data) {

						// An empty reply ends here without any message, so Unity hears nothing for
						// it.
						if (data == null || data.getContentLength() == 0) {							
							return;
						}

						Response response = ConverterFactory.getConverter()
								.fromJson(data.getContentToString());

						StringBuffer sb = new StringBuffer("onResponse() \n");
						sb.append("From:" + data.getContentToString()).append(
								"\n");
						sb.append("To:" + response.toString());

						mUiHandler.obtainMessage(110, sb.toString())
						.sendToTarget();
					}

					public void onError(String reqid, String errcode,
							String errmsg) {
						mUiHandler
								.obtainMessage(
										100,
										"onError() identifier:" + reqid
												+ " code:" + errcode + " msg:"
												+ errmsg).sendToTarget();
					}

				});

		if (req != null) {
			String mRequestId = req.getString("req.id");

			if (mRequestId != null && mRequestId.length() != 0)
				ret_code = 0;
		}

		return ret_code;
	}
		
	
	/**
	 * Built on the thread that creates the activity, so handleMessage runs on the UI thread.
	 * Codes: 100 is only logged, 110 goes to Unity's CommandComplete, 101 starts receipt
	 * verification, and 200 shows a toast.
	 */
	private Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {	
				Log.d(TAG,"handleMessage.....Unity3D에 결제 완료 메시지 전달");
				
			} else if (msg.what == 110) {	
				
				UnityPlayer.UnitySendMessage("AndroidManager", "CommandComplete", (String)msg.obj);	
				Log.d(TAG,"handleMessage.....Unity3D에 쿼리 완료 메시지 전달");
				
			} else if(msg.what == 101) {
				Log.d(TAG,"handleMessage.....구매 성공시 전자영수증 검증");
									
				Response response = (Response) msg.obj;
				try {
					// Packs the app id, transaction id, receipt and product id into the request
					// body that doInBackground posts unchanged.
					jsonPurchase.put("appid", appId);		
					jsonPurchase.put("txid", response.result.txid);
                    jsonPurchase.put("signdata", response.result.receipt);    
                    jsonPurchase.put("productId", recvBuyItemID);	
                    
                    Log.d(TAG,"handleMessage.....구매 성공시 전자영수증 데이터 준비");
                    
                    // AsyncTask.execute has to be called from the UI thread, which holds here
                    // because this handler runs there.
                    new ReceiptConfirm().execute(jsonPurchase.toString());
                                     
                   } catch (JSONException e) {
                	   e.printStackTrace();
                	   // A JSON build failure reports a failure to Unity and leaves without
                	   // contacting the server.
                	   UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "결제가 실패하였습니다.");
                	   Log.d(TAG,"handleMessage.....구매 성공시 전자영수증 데이터 실패");
                	   openActivity_Main();
                   }							
			} else if (msg.what == 200) {
				Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private class ReceiptConfirm extends AsyncTask<String, Void, String> {		
  	     
  	    /**
  	     * Copies the stream one byte at a time until read() returns -1, then decodes the bytes
  	     * with the platform's default charset.
  	     */
  	    final String convertStreamToString(InputStream is) throws IOException {    	    	
  	          ByteArrayOutputStream bs = new ByteArrayOutputStream();
  	          
  	          int i = is.read();
  	          while(i != -1) { 
  	             bs.write(i);
  	             i = is.read(); 
  	          }
  	          return bs.toString(); 
  	    }

		/**
		 * Runs on the UI thread after doInBackground. A null or empty result, from a network error
		 * or a non-200 status, sends nothing to Unity. Status 0 with detail "0000" sends the
		 * purchase JSON, then the product id. Status 9 with detail "1000" or "9100" sends a
		 * failure text. Other pairs send nothing. Every path ends in openActivity_Main.
		 */
		@Override 
		protected void onPostExecute(String result) {

			if (!TextUtils.isEmpty(result)) {
				VerifyReceipt r = ConverterFactory.getConverter().fromJson2VerifyReceipt(result);
				if (r.status == 0) {// 성공
					if (r.detail.equalsIgnoreCase("0000"))
					{
						UnityPlayer.UnitySendMessage("AndroidManager", "OnSuccessFromTStore", jsonPurchase.toString());
						UnityPlayer.UnitySendMessage("AndroidManager", "PurchaseComplete", recvBuyItemID);
					} 
				} else if (r.status == 9) {// 전자영수증 검증 오류
					if(r.detail.equalsIgnoreCase("1000"))	
					{
						UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "전자영수증 검증 실패");
					}
					else if(r.detail.equalsIgnoreCase("9100"))	
					{
						UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "구매를 취소하였습니다.");
					}
				} 				
			} 
			openActivity_Main();							
		} 
		
		 
		/**
		 * Reads the endpoint from the system property "tstore.verify.url", falling back to the
		 * built-in address. It posts parm[0] as UTF-8 JSON and returns the body only for HTTP 200
		 * with an entity. Any other status or any caught exception yields null.
		 */
		@Override
		protected String doInBackground(String... parm) {

			HttpClient client = new DefaultHttpClient();

			String DEV_SERVER_URL =	System.getProperty("tstore.verify.url", "https://iapdev.tstore.co.kr/digitalsignconfirm.iap");
			
			HttpPost httpPostRequest = new HttpPost(DEV_SERVER_URL);

			try {
				httpPostRequest.setEntity(new StringEntity(parm[0], "UTF-8"));
				httpPostRequest.setHeader("Content-type", "application/json");  
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			   
			try {
				HttpResponse resp = client.execute(httpPostRequest);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity respEntity = resp.getEntity();
					if (respEntity != null) {
						  try {
							return convertStreamToString(respEntity.getContent());
						  } catch (IllegalStateException e) {
							e.printStackTrace();
						  } catch (IOException e) {
							e.printStackTrace();
						  }				    
					}
				} 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	// 에러 코드 메시지 처리 		
	private void errorMsg(String error_msg) {
		/** 유효성 체크 **/
		if (Integer.parseInt(error_msg) >= 1000 && Integer.parseInt(error_msg) <= 1029) {
			// The code must be numeric, since each branch parses it with Integer.parseInt. Codes
			// are grouped into the ranges 1000–1029, 2001–2107, 3001–3211 and 4100–5407, plus the
			// single codes 9000, 9001, 9100 and 9113–9116. For example, "3105" falls in the third
			// range. A code outside all of them, such as "1500", sends nothing to Unity.
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "유효성 에러가 났습니다..");
		}
		/** 사용자 인증 **/
		else if (Integer.parseInt(error_msg) >= 2001 && Integer.parseInt(error_msg) <= 2107) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "사용자 인증 에러가 났습니다..");			
		}
		/** 구매 체크 **/
		else if (Integer.parseInt(error_msg) >= 3001 && Integer.parseInt(error_msg) <= 3211) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "구매 체크 실패 에러가 났습니다..");			
		}
		/** 외부 연동 시스템 **/
		else if (Integer.parseInt(error_msg) >= 4100 && Integer.parseInt(error_msg) <= 5407) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "외부 연동 시스템 에러가 났습니다..");			
		}
		/** 기타 **/
		else if (Integer.parseInt(error_msg) == 9001) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "긴급 공지");
		} else if (Integer.parseInt(error_msg) == 9000) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "암호화 데이터가 올바르지 않습니다.");			
		} else if (Integer.parseInt(error_msg) == 9100) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "구매 취소하였습니다.");
		} else if (Integer.parseInt(error_msg) == 9113) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "전자 영수증 데이터가 유효하지 않습니다.. ");			
		} else if (Integer.parseInt(error_msg) == 9114) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "전자영수증 데이터 생성이 실패했습니다. ");			
		} else if (Integer.parseInt(error_msg) == 9115) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "수증 데이터 원문 생성 실패 ");
		} else if (Integer.parseInt(error_msg) == 9116) {
			UnityPlayer.UnitySendMessage("AndroidManager", "OnFailFromTStore", "구매된 상품 정보와 일치하지 않는 영수증입니다. ");			
		}
	}
}
