/*
 * Picks a carrier-billing channel from the SIM's IMSI and starts purchases through the matching
 * payment SDK. init stores the Activity that every other method needs, so it must run first.
 * getCarrier (via catchCarrier) reads the IMSI, falls back to slot-2 probes on dual-SIM devices,
 * and stores the result in the static carrier field. pay and getPrice then branch on that field:
 * pay looks up a billing code for the product index and launches the SDK on the UI thread, and
 * each SDK callback reports completed, failed or canceled to CustomNativeActivity.onPaymentResult
 * along with the stored request id.
 */
package cn.com.ixnobex.tools;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.calranor.redlynx.trialsgo.CustomNativeActivity;
import com.calranor.redlynx.trialsgo.GITracker;
import com.calranor.redlynx.trialsgo.UMengTracker;
import com.unicom.dcLoader.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MultiPay {
    /**
     * Values kept in carrier; CARRIER_ALIPAY is also the fallback whenever no known IMSI prefix is
     * found.
     */
    public static final int CARRIER_ALIPAY = 2;
    public static final int CARRIER_CMCC = 5;
    public static final int CARRIER_UNICOM = 6;
    public static final int CARRIER_TELCOM = 7;
    /**
     * Matches the 17 rows of each billing table, so valid product indexes run from 0 to 16.
     */
    private static final int MAX_PRODUCT_INDEX = 17;
    
    static Activity activity;
    /**
     * Set by each pay call and read by the SDK callback when it fires, so it holds the id of the
     * most recent purchase request.
     */
    static String buyProductRequestId;
    static String TAG = "MultiPay";
    /**
     * Starts at 0 until catchCarrier runs; 0 matches no case, so pay and getPrice take their
     * default branch.
     */
    public static int carrier;
	
	private static final int MSDK_TS_COMPLETED = 0;
	private static final int MSDK_TS_FAILED = 2;
	private static final int MSDK_TS_CANCELED = 3;
	private static final int MSDK_ENDED = 2;
	
	/**
	 * IMSI shared by catchCarrier and the slot-2 probes; carrierSwitch reads whatever was stored
	 * last.
	 */
	private static String imsi = null;
   
    /**
     * Each row is {billing code, price} and the row number is the product index; for example,
     * index 13 gives code "010" and price 6.
     */
    private static String[][] unicomBillingCode = {
    	{"005","2"},
    	{"006","5"},
    	{"007","10"},
    	{"008","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"001","2"},
    	{"002","5"},
    	{"003","10"},
    	{"004","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"009","10"},
    	{"010","6"},
    	
    	{"001","0"},
    	{"011","3"},
    	
    	{"001","0"}
    };
    
    private static String[][] egameBillingCode = {
    	{"5115799","2"},
    	{"5115800","5"},
    	{"5115801","10"},
    	{"5115802","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"5115795","2"},
    	{"5115796","5"},
    	{"5115797","10"},
    	{"5115798","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"5115803","10"},
    	{"5115804","6"},
    	
    	{"001","0"},
    	{"5115805","3"},
    	
    	{"001","0"}
    };
    
    private static String[][] cmccBillingCode = {
		{"005","2"},
		{"006","5"},
		{"007","10"},
		{"008","20"},
		{"001","40"},
		{"001","100"},
		{"001","2"},
		{"002","5"},
		{"003","10"},
		{"004","20"},
		{"001","40"},
		{"001","100"},
		{"009","10"},
		{"010","6"},
		{"001","0"},
		{"011","3"},
		{"001","0"}
    };
    
    /**
     * Only getPrice reads this table, as its default branch; pay has no branch that uses it.
     */
    private static String[][] alipayBillingCode = {
    	{"005","2"},
    	{"006","5"},
    	{"007","10"},
    	{"008","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"001","2"},
    	{"002","5"},
    	{"003","10"},
    	{"004","20"},
    	
    	{"001","40"},
    	{"001","100"},
    	
    	{"001","10"},
    	{"001","6"},
    	
    	{"001","0"},
    	{"001","3"},
    	
    	{"001","0"}
    };
    
    /**
     * Toasts are shown on the UI thread, so the call is posted through runOnUiThread and can be
     * made from any thread.
     */
    public static void alarmNoSimCard(final String alarm) {
    	activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast toast=Toast.makeText(activity.getApplicationContext(),alarm,Toast.LENGTH_LONG);
		        toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			}
    		
    	});
    }
    
    /**
     * Probes slot 2 on devices exposing a GEMINI_SIM_2 constant and getSubscriberIdGemini. Any
     * reflection failure, such as a missing class, field or method, lands in the catch and returns
     * false.
     */
    public static boolean isMtkSim2() {
    	boolean result = false;
    	
    	try {
    		TelephonyManager tm = (TelephonyManager)activity.getSystemService("phone");
    		
    		Class<?> cPhone = Class.forName("com.android.internal.telephony.Phone");
    		Field fGeminiSim2 = cPhone.getField("GEMINI_SIM_2");
    		fGeminiSim2.setAccessible(true);
    		Integer	simId = (Integer)fGeminiSim2.get(null);	//GEMINI_SIM_2: gemini card slot 2
    		
    		// getDeclaredMethod looks only on TelephonyManager itself; on a device without this
    		// hidden method it throws and the catch returns false.
    		Method m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", int.class);
    		String simImsi = (String)m.invoke(tm, simId);
    		if (null!=simImsi && simImsi.length()>0) {
    			//simImsi为获取到的双卡中卡槽2的IMSI
    			imsi = simImsi;
    			carrierSwitch();
    			result = true;
    		} else {
    			result = false;
    		}
    	} catch (Exception e) {
    		Log.d(TAG,"exception is "+e.getMessage());
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Gets the telephony service name for slot index 1 from PhoneFactory.getServiceName and then
     * reads the IMSI from that TelephonyManager. It returns true only when a non-empty IMSI was
     * found, in which case carrier has been updated.
     */
    private static boolean isSpreadSim2() {
    	boolean result = true;
    	
    	try {
    		Class<?> classFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
			Method m = classFactory.getMethod("getServiceName", String.class, int.class);
			
			String serviceName = (String) m.invoke(classFactory,
					Context.TELEPHONY_SERVICE, 1);
			
			TelephonyManager tm1 = (TelephonyManager) activity
					.getSystemService(serviceName);
			String simImsi = tm1.getSubscriberId();
			
			if (null!=simImsi && simImsi.length()>0) {
    			//simImsi为获取到的双卡中卡槽2的IMSI
				imsi = simImsi;
				carrierSwitch();
			}else{
    			result = false;
    		}
    	} catch (Exception e) {
    		Log.d(TAG,"exception is "+e.getMessage());
    		result = false;
    	}
    	
    	return result;
    }

    /**
     * Reads the slot-1 IMSI from the "phone_msim" service through
     * MSimTelephonyManager.getSubscriberId(int). The tm local is not used.
     */
    public static boolean isQualcommSim2() {
    	boolean result = true;
    	
    	try {
    		TelephonyManager tm = (TelephonyManager)activity.getSystemService("phone");
    		
    		String MSIM_SERVICE = "phone_msim";  
    		String METHOD_GETSUBCRIBERID = "getSubscriberId"; 
    		
    		Class<?> clazz = Class.forName("android.telephony.MSimTelephonyManager");  
            Object object = activity.getSystemService(MSIM_SERVICE);  
            int slotId = 1;  //"1" is slotId of the second card
            Method method = clazz.getMethod(METHOD_GETSUBCRIBERID, int.class);  
    		String simImsi = (String)method.invoke(object, slotId); 
    		
    		if (null!=simImsi && simImsi.length()>0) {
    			//simImsi为获取到的双卡中卡槽2的IMSI
    			imsi = simImsi;
    			carrierSwitch();
    		} else {
    			result = false;
    		}
    	} catch (Exception e) {
    		Log.d(TAG,"exception is "+e.getMessage());
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Maps the IMSI's first five digits to a carrier; for example "46001..." gives CARRIER_UNICOM
     * and any unlisted prefix gives CARRIER_ALIPAY.
     */
    public static void carrierSwitch() {
    	try{
    if(imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
    	carrier = CARRIER_CMCC;
    else if(imsi.startsWith("46001") || imsi.startsWith("46006"))
    	carrier = CARRIER_UNICOM;
    else if(imsi.startsWith("46003") || imsi.startsWith("46005"))
    	carrier = CARRIER_TELCOM;
    else
    	carrier = CARRIER_ALIPAY;
    }catch(Exception e){
    	// A null imsi makes startsWith throw a NullPointerException, so this catch also covers the
    	// no-IMSI case.
    	Log.d(TAG,"exception is "+e.getMessage());
    	carrier = CARRIER_ALIPAY;
    }
    
    }
    
    /**
     * Reads the primary IMSI first. A null, empty or unreadable IMSI leaves carrier at
     * CARRIER_ALIPAY, and then the slot-2 probes run.
     */
    public static void catchCarrier() {
    	try{
        TelephonyManager teleMgr = (TelephonyManager)activity.getSystemService("phone");    		
		String imsi_1 = teleMgr.getSubscriberId();
		if(null!=imsi_1 && imsi_1.length()>0) {
    		imsi = imsi_1;
    		carrierSwitch();
		} else {
			carrier = CARRIER_ALIPAY;
		}
    	} catch(Exception e) {
    		Log.d(TAG,"exception is "+e.getMessage());
    		carrier = CARRIER_ALIPAY;
    	}
    	
    	// The probes run in order and stop at the first that returns true. A probe that finds an
    	// IMSI also calls carrierSwitch, so carrier may already hold a known value here.
    	if (carrier == CARRIER_ALIPAY) {		    		
    		if (isMtkSim2() == true) {
    			// The toast appears only if the slot-2 IMSI also mapped to no known carrier.
    			if (carrier == CARRIER_ALIPAY) {
    				MultiPay.alarmNoSimCard("\u5a0c\u2103\u6e41\u59ab\ufffd\u5a34\u5b2a\u57ccSIM\u9357\ufffd");
    			}
    		} else if (isSpreadSim2() == true) {
    			if (carrier == CARRIER_ALIPAY) {
    				MultiPay.alarmNoSimCard("\u5a0c\u2103\u6e41\u59ab\ufffd\u5a34\u5b2a\u57ccSIM\u9357\ufffd");
    			}
    		} else if (isQualcommSim2() == true) {
    			if (carrier == CARRIER_ALIPAY) {
    				MultiPay.alarmNoSimCard("\u5a0c\u2103\u6e41\u59ab\ufffd\u5a34\u5b2a\u57ccSIM\u9357\ufffd");
    			}
    		} else {
    			// Reached when none of the three probes returned true.
    			MultiPay.alarmNoSimCard("\u5a0c\u2103\u6e41\u59ab\ufffd\u5a34\u5b2a\u57ccSIM\u9357\ufffd");
    		}
    	}
    	
    	Log.d(TAG,"Carrier is"+carrier);
    	// Reports the final carrier, including the CARRIER_ALIPAY fallback.
    	UMengTracker.setPurchaseSource(carrier);
    }
    
    /**
     * Must be called before any other method, since they all use activity. Both SDKs are
     * initialised here with the same Activity.
     */
    public static void init(Activity activity) {
    	MultiPay.activity = activity;
        GameInterface.initializeApp(MultiPay.activity);
        EgamePay.init(MultiPay.activity);
    }
    /**
     * Forwards the lifecycle call to the egame analytics agent; the host activity should call this
     * and onResume.
     */
    public static void onPause()
    {
    	EgameAgent.onPause(activity);
    }
    public static void onResume()
    {
    	EgameAgent.onResume(activity);
    }
    /**
     * Re-detects on every call, so each call can show the toast and report the purchase source
     * again.
     */
    public static int getCarrier() {
    	catchCarrier();
    	return carrier;
    }

    /**
     * The cookie argument is not read. The SDK call is posted to the UI thread, and the result is
     * delivered later through the listener.
     */
    private static void unicomPay(int index, String cookie, String productId) {
        buyProductRequestId = productId;
        final String vacCode = unicomBillingCode[index][0];
        Log.i(TAG,"UniPay charge vaccode = " + vacCode);
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	
                Utils.getInstances().pay(activity, vacCode, new Utils.UnipayPayResultListener() {
                    @Override
                    public void PayResult(String paycode, int flag, int leftday, String tradeid) {
                    	GITracker.setTransactionStatus(MSDK_TS_COMPLETED);
                    	Log.d(TAG, "Pay Result: " + paycode +","+ flag +","+ leftday +","+ tradeid);
                        // flag values 1, 2 and 3 map to completed, failed and canceled, and any
                        // other value counts as failed.
                        switch (flag) {
                            case 1: // success
                            	CustomNativeActivity.onPaymentResult(2, MSDK_TS_COMPLETED, buyProductRequestId);
                                break;
                            case 2: // failed
                            	CustomNativeActivity.onPaymentResult(2, MSDK_TS_FAILED, buyProductRequestId);
                                break;
                            case 3: // canceled
                            	CustomNativeActivity.onPaymentResult(2, MSDK_TS_CANCELED, buyProductRequestId);
                            	break;
                            default:
                            	CustomNativeActivity.onPaymentResult(2, MSDK_TS_FAILED, buyProductRequestId);
                            	break;
                        }
                    }
                });
            }
        });
    }
    
    
    /**
     * The egame SDK takes its product through the "toolsAlias" key of a parameter map; the value
     * is column 0 of the table row.
     */
    private static void egamePay(int index, String cookie, String productId) {
        buyProductRequestId = productId;
        
        final String productIndex = egameBillingCode[index][0];
        
        final HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsAlias", egameBillingCode[index][0]);
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	Log.i(TAG,"start pay, payAlias " + productIndex);
            	EgamePay.pay(activity,
            				 payParams,
            				 new EgamePayListener(){
            					 public void paySuccess(Map params) {
            						 Log.i(TAG,"pay success");
            						 GITracker.setTransactionStatus(MSDK_TS_COMPLETED);
            						 CustomNativeActivity.onPaymentResult(2, MSDK_TS_COMPLETED, buyProductRequestId);
                                 }
            					
            					 public void payFailed(Map params, int errorInt) {
            						 Log.i(TAG,"pay failed " + errorInt);
            						 // The transaction status is set to MSDK_TS_COMPLETED in all
            						 // three callbacks; the outcome is told apart only by
            						 // onPaymentResult.
            						 GITracker.setTransactionStatus(MSDK_TS_COMPLETED);
            						 CustomNativeActivity.onPaymentResult(2, MSDK_TS_FAILED, buyProductRequestId);
                                 }
            					 
            					 public void payCancel(Map params) {
            						 Log.i(TAG,"pay canceled");
            						 GITracker.setTransactionStatus(MSDK_TS_COMPLETED);
            						 CustomNativeActivity.onPaymentResult(2, MSDK_TS_CANCELED, buyProductRequestId);
                                 }
            				});
            }
        });
    }

    /**
     * Passes the table code to GameInterface.doBilling on the UI thread and routes the result
     * through IPayCallback.
     */
    private static void cmccPay(int index, String cookie, String productId) {
        buyProductRequestId = productId;
        
        final String payAlias = cmccBillingCode[index][0];

        activity.runOnUiThread(new Runnable() {
            public void run() {
            	Log.i(TAG,"CMCCPay.pay:"+payAlias);
                GameInterface.doBilling(activity, true, true, payAlias, "", new GameInterface.IPayCallback() {

                    public void onResult(int resultCode, String billingIndex, Object obj) {
                    	GITracker.setTransactionStatus(MSDK_TS_COMPLETED);
                    	
                    	// Unlike the unicom mapping, any code other than 1 or 2 is reported as
                    	// canceled here, not failed.
                    	switch (resultCode) {
                        case 1: // success
                        	Log.i(TAG,"CMCC PAYMENT SUCCESS");
                        	CustomNativeActivity.onPaymentResult(2, MSDK_TS_COMPLETED, buyProductRequestId);
                            break;
                        case 2: // failed
                        	Log.i(TAG,"CMCC PAYMENT FAILED");
                        	CustomNativeActivity.onPaymentResult(2, MSDK_TS_FAILED, buyProductRequestId);
                            break;
                        default:
                        	Log.i(TAG,"CMCC PAYMENT CANCELED");
                        	CustomNativeActivity.onPaymentResult(2, MSDK_TS_CANCELED, buyProductRequestId);
                            break;
                    	}
                    }

                });
            }
        });
    }

    /**
     * An out-of-range index returns with no SDK call and no callback, so the caller gets no result
     * at all.
     */
    public static void pay(int index, String cookie, String productId) {
        if (index < 0 || index >= MAX_PRODUCT_INDEX) {
            return;
        }
        Log.i(TAG,"pay");
        switch (carrier) {
        case CARRIER_CMCC:
            cmccPay(index, cookie, productId);
            break;
        case CARRIER_UNICOM:
            unicomPay(index, cookie, productId);
            break;
        case CARRIER_TELCOM:
            egamePay(index, cookie, productId);
            break;
        // Covers CARRIER_ALIPAY and the initial value 0, both sent through the egame channel.
        default:
        	Log.i(TAG,"unknown error");
        	egamePay(index,cookie,productId);
            break;
        }
    }

    /**
     * Returns column 1 of the current carrier's table as an int; for example, index 15 under
     * CARRIER_UNICOM parses "3" to 3. index must be in the same 0 to 16 range that pay accepts.
     */
    public static int getPrice(int index) {
    	int result = 0;
    	
    	Log.i(TAG,"index:"+index);
        // Uses carrier as it was last set, so getCarrier should be called first; otherwise the
        // alipay table is used.
        switch (carrier) {
        case CARRIER_CMCC:
            result = Integer.parseInt(cmccBillingCode[index][1]);
            break;
        case CARRIER_UNICOM:
            result = Integer.parseInt(unicomBillingCode[index][1]);
            break;
        case CARRIER_TELCOM:
            result = Integer.parseInt(egameBillingCode[index][1]);
            break;
        default:
        	result = Integer.parseInt(alipayBillingCode[index][1]);
            break;
        }

        return result;
    }
}
