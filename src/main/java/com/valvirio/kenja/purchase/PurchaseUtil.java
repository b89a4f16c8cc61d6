/*
 * Wraps an IabHelper in a single shared PurchaseUtil that native code drives through static
 * methods and then polls for results. CreateHelper builds the instance on first use and registers
 * it with NativeActivity. It then starts asynchronous helper setup, and the setup callback queries
 * inventory. Purchases launch with request code 10001, and requestAction hands matching activity
 * results back to the helper. The helper's listeners write mPurchase, mSignature, mRequestCode,
 * mBillingState and mLastInventory, which the static getters return. Every static method except
 * CreateHelper dereferences gPurchase, so CreateHelper must run first, and dispose sets gPurchase
 * back to null.
 */
package com.valvirio.kenja.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import com.example.util.IabHelper;
import com.example.util.IabResult;
import com.example.util.Inventory;
import com.example.util.Purchase;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.IUtilityInterface;
import com.valvirio.kenja.NativeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IUtilityInterface so NativeActivity, once given the instance through addUtilityClass,
 * can forward debug-log toggling, disposal and activity results to it.
 */
public class PurchaseUtil
									implements IUtilityInterface 
{
	static final String TAG = "PurchaseUtil";
	
	/**
	 * Both purchase flows pass this code, and requestAction ignores any activity result that
	 * carries a different one.
	 */
	public static final int CONSUMABLE_ITEM_REQUEST_CODE = 10001;
	
	private enum PURCHASE_TYPE
	{
		E_PURCHASE_INAPP,
		E_PURCHASE_SUBS
	}

	////////////////////

	private static PurchaseUtil 	gPurchase = null;			// シングルトンクラス
	
	private String					mPurchase;					// 購入情報JSON文字列
	private String					mSignature;					// 購入情報署名文字列
	private String					mProductId;					// プロダクトID
	/**
	 * Codes used in this class: 0 none, 1 purchasing, 2 purchased, 3 consuming, 4 consumed, 5
	 * error, 6 querying inventory, 7 inventory ready, plus BillingState.E_BILL_INVENTORYERROR on a
	 * failed query.
	 */
	private int						mBillingState;				// 課金状態 BillingManager.BillingState
	/**
	 * -1 while a purchase is pending, 1 for an error or cancel the caller should treat as
	 * retryable, otherwise the helper's response code as kept by the purchase listener.
	 */
	private int						mRequestCode;				// 結果コード(NORMALは０)
	private PURCHASE_TYPE			mItemType;					// 課金アイテム種別(InApp/Subs)
	/**
	 * Set only by the setup callback on success and cleared by Reset(true);
	 * IsCreatedPurchaseHelper polls it.
	 */
	boolean							mIsCreatedHelper;			// ヘルパー作成状態
	/**
	 * Set only by the setup callback on failure; StartPurchaseInline checks it and refuses to
	 * launch a flow.
	 */
	boolean							mHelperError;				// ヘルパーエラー状態
	private Inventory				mLastInventory;				// 在庫状態確認用オブジェクト
	private Activity 				mCurrentActivity = null;
	private IabHelper				mHelper;
	
	////////////////////
	
	/////////イベントリスナー
	IabHelper.OnIabPurchaseFinishedListener 	mPurchaseFinishedListener;
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener 		mConsumeFinishedListener;
	// Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	////////
    
	//////////////////////////////////////////////////
	// 公開メソッド
	@Override
	public void setEnableDebugLog(boolean enable)
	{
		// The helper is absent before CreateHelper and after DisposeHelper, so the call is skipped
		// then.
		if(mHelper != null)
		{
			mHelper.enableDebugLogging(enable);
		}
	}

	//!	デストラクタ呼び出しメソッド
	@Override
	public void dispose()
	{
		DisposeHelper();
		// Reset(true) clears the helper flags and inventory. Setting gPurchase to null makes the
		// next CreateHelper build and register a new instance.
		Reset(true);
		// シングルトン解放
		gPurchase = null;
		mCurrentActivity = null;
	}

	// ActivityResultの処理メソッド
	@Override
	public boolean requestAction( int requestCode, int resultCode,
			Intent data	)
	{
		// Returns true only when the code matches, a helper exists and the helper declines the
		// result; in every other case it returns false.
		if (requestCode != CONSUMABLE_ITEM_REQUEST_CODE) 
		{
			return false;
		}
		// Pass on the activity result to the helper for handling
		// asynchronously.
		if (mHelper == null) 
		{
			return false;
		}

		// ヘルパーが処理した場合はfalseを返す
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) 
		{
			return false;
		}
		Debug.logError( "onActivityResult: handle " );
		
		return true;
	}
	
	// 内部で持っているIabHeleperを破棄するメソッド
	public void DisposeHelper()
	{
		if ( mHelper != null ) 
		{
			// IabHelperを終了させる
			mHelper.dispose();
		}
		mHelper = null;		
	}
	
	// 購入処理(インア)メソッド。ProductId指定
	private void StartPurchaseInline( 	final String productId,
								final PURCHASE_TYPE type )
	{
		// After a failed setup, no flow is launched: mRequestCode becomes 1 at once and
		// mBillingState keeps its old value.
		if ( mHelperError ) 
		{
			mRequestCode = 1;
			return;
		}	
		mProductId = productId;
		mItemType = type;
		mBillingState = 1;	//E_BILL_PURCHASING
		// -1 marks the result as pending until mPurchaseFinishedListener overwrites it with the
		// response.
		mRequestCode = -1;
		//
		Debug.log("startPurchase :" + productId );
		//
		if ( mItemType == PURCHASE_TYPE.E_PURCHASE_INAPP ) 
		{
			//インアプリ
        	mHelper.launchPurchaseFlow(
            		this.mCurrentActivity,
            		this.mProductId,
            		CONSUMABLE_ITEM_REQUEST_CODE, mPurchaseFinishedListener);
		}
		else 
		{	//サブスク
            // Subscriptions use the same request code and listener, so requestAction and the
            // result handling are shared with in-app purchases.
            mHelper.launchSubscriptionPurchaseFlow(
            		this.mCurrentActivity, 
            		mProductId, 
            		CONSUMABLE_ITEM_REQUEST_CODE, 
            		mPurchaseFinishedListener);
		}
	}
	// 購入状態リセットメソッド
	public void Reset(	boolean isAll )
	{				
		// Reset(false), used by ResetPurchaseState, clears only the last purchase strings and
		// product ID. The helper flags, billing state and inventory stay.
		if ( isAll ) 
		{	
			mBillingState = 0;
			mRequestCode = -1;
			mIsCreatedHelper = false;
			mHelperError = false;
			mLastInventory = null;
		}
		mPurchase = "";
		mSignature = "";
		mProductId = "";
	}
	
	// サポートしているプロダクトID群をカンマ区切りで指定するメソッド
	public void CreateSkuValueListInline( String parametorList )
	{
		Debug.log("CreateSkuValueListInline");
		// The split does no trimming: "a,b" gives {"a","b"}, but "a, b" gives {"a"," b"}. The
		// helper must already exist.
		String parametors[] = parametorList.split(",");
		mHelper.CreateSkuValueList( parametors, this.mCurrentActivity.getPackageName() );
	}

	// IabHelper作成メソッド
	public void CreateHelperInline( String publicKey )
	{
		Debug.log("CreateHelper:" + publicKey );
		//Helperを作成:セットで変数も初期化
		DisposeHelper();
		// Clearing mIsCreatedHelper and mHelperError first means pollers see "not ready" until the
		// new setup callback runs.
		Reset(true);
		//
		mHelper = new IabHelper(this.mCurrentActivity, publicKey);
		mHelper.enableDebugLogging(false);
		// Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
		mHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() 
				{
            public void onIabSetupFinished(IabResult result) 
            {
            	Debug.log("IabHelper セットアップ");
                // On failure only mHelperError is set; mIsCreatedHelper stays false, so both polls
                // distinguish failure from pending.
                if (!result.isSuccess()) 
                {
                    // Oh noes, there was a problem.
                    Debug.logError("Purchase.CreateHelper");
                    //
                    mHelperError = true;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Debug.log("IabHelper セットアップ完了QueryInventoryAsync実行");
                // Marked ready before the inventory query finishes, so HasInventory can still be
                // false right after this flag turns true.
                mIsCreatedHelper = true;
                //
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	// コンシューム処理。処理後にコンシュームコールするメソッド
	public boolean Consume()
    {
		// State goes to 3, then to 4 if consume succeeds or to 5 on RemoteException. If no token
		// is found for mProductId, the state stays 3 and the method still returns true.
		boolean isSigned = true;
		mBillingState = 3;	//BillingState.E_BILL_CONSUMING;
		//
		String token = mHelper.getPurchaseTokens(mCurrentActivity.getPackageName(), mProductId);
		if ( token != null ) {
			try 
			{
				mHelper.consume(mCurrentActivity.getPackageName(), token );
				mBillingState = 4;	//BillingState.E_BILL_CONSUMED;
			}
			catch (RemoteException e) 
			{
				//
				mBillingState = 5;	//BillingState.E_BILL_ERROR;
				isSigned = false;
	            Debug.logError( "Purchase.Consume:" + e.toString() );
			}
		}
        //
        return isSigned;
    }

	//コンシュームリストア
	boolean restore()
	{
		// Loads the receipt into mPurchase and mSignature (index 0 and 1), then consumes all items
		// for the package. It returns false only when consumeAll throws, and leaves mBillingState
		// untouched.
		boolean isSigned = true;
		Debug.log("restore");
		//
		mHelper.getRestoreData(mCurrentActivity.getPackageName());
		String[] purchaseData = mHelper.getReceiptData(mCurrentActivity.getPackageName()); // index0:purchase, index1:signature
		if ( purchaseData != null ) 
		{
			mPurchase = purchaseData[0];
			mSignature = purchaseData[1];
			//
			Debug.log("purchase :" + mPurchase );
			Debug.log("signature:" + mSignature );
			try {
				mHelper.consumeAll(mCurrentActivity.getPackageName() );
			}
			catch (RemoteException e) 
			{
				//
				isSigned = false;
	            Debug.logError("PurchaseUtil.restore:" + e.toString() );
			}
		}
		//
        return isSigned;
	}

	//コンシュームASync
	public boolean ConsumeAsyncInline()
    {
		// For in-app items, the Purchase is rebuilt from the stored JSON and signature, and the
		// state moves on when mConsumeFinishedListener runs. For subscriptions, no consume request
		// is sent; the listener is called directly with response 0. It returns false only when the
		// stored JSON cannot be parsed, leaving the state at 3.
		boolean isSigned = false;
		//
		mBillingState = 3;	//BillingState.E_BILL_CONSUMING;
		try {
			if (mItemType == PURCHASE_TYPE.E_PURCHASE_INAPP) {
				Purchase purchase = new Purchase("inapp", mPurchase, mSignature);
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} else {
				mConsumeFinishedListener.onConsumeFinished(null, new IabResult(0, null));
			}
			isSigned = true;
		}
		catch(JSONException e)
		{
			Debug.logError("Purchase.Consume:" + e.toString() );
		}
        //
        return isSigned;
    }

	// 購入情報の再取得
	public boolean AlreadyOwnedInfoInline()
	{
		// Returns true only when the reloaded receipt gives non-empty purchase and signature
		// strings; otherwise the fields may still be overwritten with what was read.
		boolean isSigned = false;
		final Activity myActivity = mCurrentActivity;
		String packageName = myActivity.getPackageName();
		//
		Debug.log("already_owned_info[" + packageName + "]");
		if (packageName != null ) 
		{	//データ再取得
			mHelper.getRestoreData(packageName);
			String[] purchaseData = mHelper.getReceiptData(packageName); // index0:purchase, index1:signature
			if ( purchaseData != null && purchaseData.length > 0 ) 
			{
				Debug.log("length." + purchaseData.length );
				mPurchase = purchaseData[0];
				mSignature = purchaseData[1];
				//
            	Debug.log("purchase :" + mPurchase );
            	Debug.log("signature:" + mSignature );
				if (!mPurchase.isEmpty()
					&& !mSignature.isEmpty() ) 
				{
					//
					isSigned = true;
				}
			}
		}
		
		return isSigned;
	}

	// 在庫情報を保持しているかチェックするメソッド
	public boolean HasInventory()
	{
		// True once an inventory query has succeeded since the last Reset(true) or
		// CheckSubscriptionStateAsync.
		if (mLastInventory != null) 
		{
			return true;
		}
		return false;
	}
	// サブスクがサポートされているかチェックするメソッド
	public boolean IsSubscriptionsSupported()
	{
		if (mHelper.subscriptionsSupported() ) 
		{
			return true;
		}
		return false;
	}	

	// 課金状態を非同期チェックするメソッド
	public void CheckSubscriptionStateAsyncInline()
	{
		// The inventory is cleared first, so HasInventory stays false until the listener stores
		// the new result and sets state 7, or sets the inventory-error state.
		mBillingState = 6;	//BillingState.E_BILL_INVENTORY;
		mLastInventory = null;
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	// インアプリ購入情報などを返すメソッド
	public String GetPurchaseProductIdInline()
	{
		// Returns an empty string when mPurchase is not valid JSON or has no productId, as after
		// Reset, which empties mPurchase.
		String packageName = "";
		try {
		JSONObject json = new JSONObject(mPurchase);
		packageName = json.getString("productId");
		} catch (JSONException e) {
			
		}
		return packageName;
	}
	
	// サブスク購入情報などを返すメソッド
	public String[] GetSubscriptionProductIdsInline()
	{
		// The three subscription getters walk the same owned "subs" SKUs of the same stored
		// inventory, so their arrays line up index by index. Each returns an empty array when
		// subscriptions are unsupported or no inventory is held.
		ArrayList<String> packageNameList = new ArrayList<String>();
		if ( IsSubscriptionsSupported() && HasInventory() ) 
		{
			//サブスク情報取得
			for (String sub : mLastInventory.getAllOwnedSkus("subs")) {
				//
				Purchase purchase = mLastInventory.getPurchase(sub);
				String productId = purchase.getSku();
				packageNameList.add(productId);
			}
		}
		return packageNameList.toArray(new String[packageNameList.size()]);
	}
	
	/**
	 * Collects the original purchase JSON of each owned subscription, in the same order as
	 * GetSubscriptionProductIdsInline.
	 */
	public String[] GetSubscriptionPurchasesInline()
	{
		ArrayList<String> purchaseList = new ArrayList<String>();
		if ( IsSubscriptionsSupported() && HasInventory() ) {
			//サブスク情報取得
			for (String sub : mLastInventory.getAllOwnedSkus("subs")) {
				//
				Purchase purchase = mLastInventory.getPurchase(sub);
				String json = purchase.getOriginalJson();
				purchaseList.add(json);
			}
		}
		return purchaseList.toArray(new String[purchaseList.size()]);
	}
	/**
	 * Collects the signature of each owned subscription, matching the JSON array from
	 * GetSubscriptionPurchasesInline by index.
	 */
	public String[] GetSubscriptionSignaturesInline()
	{
		ArrayList<String> signatureList = new ArrayList<String>();
		if ( IsSubscriptionsSupported() && HasInventory() ) {
			//サブスク情報取得
			for (String sub : mLastInventory.getAllOwnedSkus("subs")) {
				//
				Purchase purchase = mLastInventory.getPurchase(sub);
				String sign = purchase.getSignature();
				signatureList.add(sign);
			}
		}
		return signatureList.toArray(new String[signatureList.size()]);
		
	}

	//////////////////////////////////////////////////
	// スタティックメソッド
	public static void CreateHelper( String publicKey )
	{
		// Only the first call builds and registers the instance. Later calls reuse it, but
		// CreateHelperInline disposes and rebuilds the helper and resets all state each time.
		if ( gPurchase == null )
		{
			gPurchase = new PurchaseUtil( NativeActivity.getInstances() );
			NativeActivity.addUtilityClass(gPurchase);
		}
		gPurchase.CreateHelperInline( publicKey );
	}
	// サブスク署名リスト取得メソッド
	public static String[] GetSubscriptionSignatures() { return gPurchase.GetSubscriptionSignaturesInline(); }
	// サブスク購入情報リスト取得メソッド
	public static String[] GetSubscriptionPurchases() { return gPurchase.GetSubscriptionPurchasesInline(); }
	// サブスクプロダクトIDリスト取得メソッド
	public static String[] GetSubscriptionProductIds() { return gPurchase.GetSubscriptionProductIdsInline(); }
	// インアプリ購入情報などを返すメソッド
	public static String GetPurchaseProductId() { return gPurchase.GetPurchaseProductIdInline(); }
	
	/**
	 * Both this and IsPurchaseHelperError stay false while setup is pending, so callers poll them
	 * until one turns true.
	 */
	public static boolean IsCreatedPurchaseHelper()
	{
		return gPurchase.mIsCreatedHelper;
	}	
	public static boolean IsPurchaseHelperError()
	{
		return gPurchase.mHelperError;
	}	
	public static void CreateSkuValueList( String parametorList )
	{
		gPurchase.CreateSkuValueListInline( parametorList );
	}

	/**
	 * Reads SKU details loaded by CreateSkuValueList; like the price getters below, it needs a
	 * live helper.
	 */
	public static String GetSkuValue( String sku )
	{
		return gPurchase.mHelper.GetSkuItemValue(sku);
	}
	// 通貨コード取得メソッド
	public static String GetPriceCurrencyCode( String sku )
	{
		return gPurchase.mHelper.GetPriceCurrencyCode(sku);
	}
	// 通貨数取得メソッド
	public static String GetPriceMicro(String sku)
	{
		return gPurchase.mHelper.GetSkuItemValueMicro(sku);
	}
	
	// 購入処理(インアプリ)メソッド
	public static void StartPurchaseInApp( final String productId )
	{
		gPurchase.StartPurchaseInline(productId, PURCHASE_TYPE.E_PURCHASE_INAPP );
	}
	// 購入処理(サブスク)メソッド
	public static void StartPurchaseSubscription( final String productId )
	{
		gPurchase.StartPurchaseInline(productId, PURCHASE_TYPE.E_PURCHASE_SUBS );
	}
	// 購入情報リセットメソッド
	public static void ResetPurchaseState()
	{
		// Clears only the purchase strings and product ID, so a finished purchase's data can be
		// dropped without redoing setup.
		gPurchase.Reset(false);
	}
	// 購入結果コード取得メソッド
	public static int GetRequestCode()
	{
		// Callers poll this after StartPurchaseInApp or StartPurchaseSubscription; -1 means the
		// listener has not run yet.
		return gPurchase.mRequestCode;
	}
	// 購入課金状態コード取得メソッド
	public static int GetBillingCode()
	{
		return gPurchase.mBillingState;
	}
	// 購入情報文字取得メソッド
	public static String GetPurchase()
	{
		return gPurchase.mPurchase;
	}
	// 署名文字列取得メソッド
	public static String GetSignature()
	{
		return gPurchase.mSignature;
	}
	// コンシュームコールメソッド
	public static void ConsumeAsync()
	{
		gPurchase.ConsumeAsyncInline();
	}
	// 保持済みアイテムの購入情報再取得メソッド
	public static boolean AlreadyOwnedInfo()
	{
		return gPurchase.AlreadyOwnedInfoInline();
	}
	// 課金状態を非同期チェックするメソッド
	public static void CheckSubscriptionStateAsync()
	{
		gPurchase.CheckSubscriptionStateAsyncInline();
	}	
	//////////////////////////////////////////////////
	// 非公開メソッド
	// コンストラクタ
	private PurchaseUtil( Activity activity )
	{		
        // Purchase追加
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
            {
                Debug.log("OnIabPurchaseFinishedListener :" + result.getResponse());

                // Is it a failure?
                mBillingState = 2;	//BillingState.E_BILL_PIUNCHASED;
                // Every result first sets state 2 and copies the response; failures then go back
                // to state 0 below.
                mRequestCode = result.getResponse();
                if (result.isFailure()) {
                	mBillingState = 0;
                    //ユーザーのキャンセルの場合は、エラー処理しない。
    				//一応購入をリセットできるようにモードをNoneのみにしておく
                    if(mRequestCode == -1005
                    	|| mRequestCode == -1002)
                    {
                    	mRequestCode = 1;
                    }
		           
                    Debug.logError("error."+ result.getResponse());
                    
                    // The switch reads the raw response, not mRequestCode. Response 7 keeps 7,
                    // response 2 becomes 1, and -1005 is set to 1 above and lands on default,
                    // which also gives 1.
                    switch(result.getResponse())
                    {
                    	case 1:
                    	case 3:
                    	case 4:
                    	case 5:
                    	case 6:
                    	case 7:
                    	case 8:
                    		//
                    		break;
                    	default:
                    		mRequestCode = 1;	//ERROR_RETRY
			                break;
                    }
                    return;
                }
                // Reached only on success, such as response 0 giving state 2 and code 0; the
                // caller can then read the receipt and signature through GetPurchase and
                // GetSignature.
                mPurchase = purchase.getOriginalJson();
                mSignature = purchase.getSignature();
                //
                Debug.log("OnIabPurchaseFinishedListener:" + mRequestCode);
                Debug.log(mPurchase);
                Debug.log(mSignature);
            }
        };                

        // Called by consumeAsync, or directly by ConsumeAsyncInline for subscriptions; it ends the
        // consuming state with 4 on success or 5 on failure.
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
            	//消費完了コールバックメソッド
            	if(!result.isSuccess())
            	{
            		Debug.logError("onConsumeFinished("+ result.getResponse() + "):" + result.getMessage());
            		//
            		mBillingState = 5; //BillingState.E_BILL_ERROR;
            	}
            	else
            	{
            		Debug.log("onConsumeFinished:Success");
            		//
            		mBillingState = 4;//BillingState.E_BILL_CONSUMED;
            	}
            }
        };                

        // Runs after setup and after each CheckSubscriptionStateAsync call. On failure it stores
        // nothing, so mLastInventory stays null and HasInventory stays false.
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
        {
            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) 
            {
                if (result.isFailure()) {
                	mBillingState = BillingState.E_BILL_INVENTORYERROR;
                	Debug.logError("error.onQueryInventoryFinished:" + result.getResponse());
                    //
                    return;
                }

                // 在庫情報を退避するのみ
                mBillingState = 7;
                mLastInventory = inventory;
                Debug.log("success.onQueryInventoryFinished");
            }
        };

        WeakReference<Activity> context = new WeakReference<Activity>( activity );
		// Initialises state 0, request code -1 and empty purchase strings before any helper
		// exists, so the getters return defined values straight after construction.
		Reset(true);
		mCurrentActivity = context.get();
	}
}
