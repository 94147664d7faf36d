/*
 * Looks up one book by ID, first in the local BookDao store and then on the server, and reports
 * through KSGetBookInfoTaskCallback. onPreExecute passes any cached copy to onBookInfoGetFromCache
 * and keeps it in bookBean when its is_online is "-1". doInBackground skips the request in that
 * case; otherwise it fetches the book and parses it into bookBean. onPostExecute then calls
 * onError or onBookInfoGetFromServer depending on bookBean. Calling cancelCallback before
 * doInBackground runs skips the request, and calling it before onPostExecute silences both
 * callbacks.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.dao.BookDao;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.ToastMaker;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookInfoTask extends KSBaseAsyncTask {

    private static final String TAG = "KSGetBookInfoTask";
	Context mContext;
	KSGetBookInfoTaskCallback callback;
	String bookID;
	KSBookBean bookBean = null;
	Callback.Cancelable cancelable = null;
	
	public KSGetBookInfoTask(Context context, String BookID)
	{
		mContext = context;
		bookID = BookID;
	}
	
	public void setCallback(KSGetBookInfoTaskCallback calBack)
	{
		callback = calBack;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		{
			KSBookBean localBean = BookDao.getInstance().getBook(bookID);
			if(localBean != null && callback != null)
			{
				callback.onBookInfoGetFromCache(localBean);
			}
			if(localBean != null && localBean.is_online.equals("-1"))
			{
				bookBean = localBean;
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			if(callback == null)
			{
				return null;
			}else
			{
				//只要本地存储bookBean不为空，并且当前数据库中是下架的状态
				if(bookBean != null && bookBean.is_online.equals("-1"))
				{
					// Clearing bookBean before returning means onPostExecute sees null and calls
					// onError(true), even though onPreExecute has already delivered the cached
					// copy.
					bookBean = null;
					return null;
				}
				RequestParams reqParams= new RequestParams("http://api.novels.example/v1/book/one?");
				URLManager.addPublicParams(reqParams);
				reqParams.addQueryStringParameter("is_online", "1");
				reqParams.addQueryStringParameter("book_id", bookID);
				// Both timeouts are 1000 ms. A slow server throws, the catch below logs it, and
				// bookBean stays unset.
				reqParams.setReadTimeout(1000);
				reqParams.setConnectTimeout(1000);
				String resultStr = x.http().getSync(reqParams, String.class);
				Log.i(TAG, "getBookInfo:"+resultStr);
				JSONObject resultJSON = new JSONObject(resultStr);
				JSONObject finalResultJSON = resultJSON.getJSONObject("result");
				JSONObject status = finalResultJSON.getJSONObject("status");
				int code = status.optInt("code", -1);
				if(code==0)
                {
                    JSONObject bookObj = finalResultJSON.getJSONObject("data");
                    bookBean = new KSBookBean(bookObj);
                }else
				{
					// Only code 900000 shows a toast, using the server's msg when present. Any
					// other nonzero code just leaves bookBean unset, which onPostExecute reports
					// as an error.
					if(code == 900000)
					{
						ToastMaker.showToastLong(status.optString("msg", "此书已下架"));
					}
					
				}
			}
		} catch (final Exception e) {
			Log.e(TAG, e.toString());
		} catch (Throwable e) {
			Log.e(TAG, e.toString());
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(bookBean == null && callback != null)
		{
			//有可能请求出错了，通知callback
			callback.onError(true);
		}
		// A parsed book whose book_id is empty triggers neither this callback nor onError.
		if(callback != null && bookBean != null && !TextUtils.isEmpty(bookBean.book_id))
		{
			callback.onBookInfoGetFromServer(bookBean);
		}
	}
	@Override
	public void cancelCallback()
	{
		callback = null;
	}
    public static interface KSGetBookInfoTaskCallback
    {
    	void onError(boolean netError);
    	void onBookInfoGetFromServer(KSBookBean bookInfo);
    	void onBookInfoGetFromCache(KSBookBean bookInfo);
    }

}
