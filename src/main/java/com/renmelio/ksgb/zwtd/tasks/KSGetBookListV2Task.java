/*
 * Fetches one page of books for a BookListV2Type and hands the result to
 * KSGetBookListV2TaskCallback, along with the caller's tag and the list type. doInBackground maps
 * the type to an endpoint and adds paging, optional ordering and the public parameters. It then
 * picks one of two parsers: the recommend-config shape for CHIEF_PUSH, the plain data-array shape
 * for every other type. onPostExecute reports OnGetBookListV2Fail when bookList is null and
 * OnGetBookListV2Success otherwise. A callback that is null when doInBackground runs skips the
 * request.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListV2Type;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookListV2Task extends KSBaseAsyncTask {
    private static final String TAG = "KSGetBookListV2Task";
	Context mContext;
	KSGetBookListV2TaskCallback callback;
	BookListV2Type listType;
	List<KSBookBean> bookList;
	int tag;
	int pageIndex, pageCount;

	public KSGetBookListV2Task(Context mContext, BookListV2Type listType, int pageIndex, int pageCount, int tag)
	{
		this.mContext = mContext;
		this.listType = listType;
		this.pageIndex = pageIndex;
		this.pageCount = pageCount;
		this.tag = tag;
		// orderBy starts null, so no order_by parameter is sent unless a caller sets one before
		// execution.
		orderBy = null;
	}
	public void setCallback(KSGetBookListV2TaskCallback calBack)
	{
		this.callback = calBack;
	}
	@Override
	public void cancelCallback() {
		callback = null;
	}
	/**
	 * Public so callers can set it after construction. doInBackground reads it once and sends it
	 * only when it is non-null and non-empty.
	 */
	public String orderBy;

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			if(callback == null)
			{
				return null;
			}else
			{
				String requestURl = "http://api.novels.example/v1/book/lists?category_info=1&is_online=1";
				// A null listType throws here. The catch below leaves bookList null, so the caller
				// gets OnGetBookListV2Fail.
				switch (listType) {
				case CLASSICAL_FINISH:
					requestURl = "http://api.novels.example/v1/booktop/wanben";
					break;
				case FULL_FREE:
					requestURl = "http://api.novels.example/v1/booktop/free";
					break;
				case NEW_ONLINE:
					requestURl = "http://api.novels.example/v1/booktop/onlinetime";
					break;
				case CHIEF_PUSH:
					requestURl = "http://api.novels.example/v1/recommendbook/cfg?module_no=1005&get_detail_info=1";
					break;
				// BOY_SORT and GIRL_SORT share the book/lists URL and differ only by the site
				// parameter added below: "1" for BOY_SORT, "2" for GIRL_SORT. Any type not listed
				// keeps the default URL.
				case BOY_SORT:
					requestURl = "http://api.novels.example/v1/book/lists?category_info=1&is_online=1";
					break;
				case GIRL_SORT:
					requestURl = "http://api.novels.example/v1/book/lists?category_info=1&is_online=1";
					break;
				case NEW_UPDATE:
					requestURl = "http://api.novels.example/v1/booktop/newest";
					break;
                case VIP:
                    requestURl = "http://api.novels.example/v1/booktop/vip";
                    break;
				default:
					break;
				}
				RequestParams reqParams= new RequestParams(requestURl);
				if(listType == BookListV2Type.BOY_SORT)
				{
					reqParams.addQueryStringParameter("site", "1");
				}else if(listType == BookListV2Type.GIRL_SORT)
				{
					reqParams.addQueryStringParameter("site", "2");
				}
				reqParams.addQueryStringParameter("page", ""+pageIndex);
				reqParams.addQueryStringParameter("num", ""+pageCount);
				if(orderBy != null && !orderBy.equals(""))
				{
					// Added with addBodyParameter, unlike the query-string parameters around it.
					reqParams.addBodyParameter("order_by", orderBy);
				}
				URLManager.addPublicParams(reqParams);
				String result = x.http().getSync(reqParams, String.class);
				if(listType == BookListV2Type.CHIEF_PUSH)
				{
					bookList = getListFromJsonTypedModel(result);
				}else
				{
					bookList = getListFromJson(result);
				}
			}
			
		} catch (Throwable e) {
            Log.e(TAG, e.toString());
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(callback != null)
		{
			if(bookList == null)
			{
				callback.OnGetBookListV2Fail(tag, listType);
			}else
			{
				callback.OnGetBookListV2Success(tag, listType, bookList);
			}
		}
	}
	/**
	 * A nonzero status code or an empty data array gives an empty list and a success callback.
	 * Only a parse exception returns null, which leads to the fail callback.
	 */
	private List<KSBookBean> getListFromJson(String json)
	{
		List<KSBookBean> mList = new LinkedList<KSBookBean>();
		try {
			JSONObject resultJSON = new JSONObject(json);
			JSONObject finalResultJSON = resultJSON.getJSONObject("result");
			JSONObject status = finalResultJSON.getJSONObject("status");
			int code = status.optInt("code", -1);
			if(code==0) {
				JSONArray dataArray = finalResultJSON.getJSONArray("data");
				
				if(dataArray.length() > 0)
				{
					KSBookBean bookBean;
					for (int i=0; i<dataArray.length(); i++)
					{
						JSONObject bookObj = dataArray.getJSONObject(i);
						bookBean = new KSBookBean(bookObj);
						mList.add(bookBean);
					}
					return mList;
				}else
				{
					return mList;
				}
			}else
			{
				return mList;
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Reads only the first element of data and collects the books in its ids_detail_info array.
	 * With code 0 and an empty data array, getJSONObject(0) throws, so the method returns null and
	 * the caller gets OnGetBookListV2Fail. A nonzero code returns an empty list.
	 */
	private List<KSBookBean> getListFromJsonTypedModel(String json)
	{
		List<KSBookBean> mList = new LinkedList<KSBookBean>();
		try {
			JSONObject resultJSON = new JSONObject(json);
			JSONObject finalResultJSON = resultJSON.getJSONObject("result");
			JSONObject status = finalResultJSON.getJSONObject("status");
			int code = status.optInt("code", -1);
			if(code==0) {
				JSONArray dataArray = finalResultJSON.getJSONArray("data");
				JSONObject detailInfo = dataArray.getJSONObject(0);
				JSONArray booksArray = detailInfo.getJSONArray("ids_detail_info");
				for (int i=0; i<booksArray.length(); i++)
				{
					JSONObject bookObj = booksArray.getJSONObject(i);
					KSBookBean bookBean = new KSBookBean(bookObj);
					mList.add(bookBean);
				}
				return mList;
			}else
			{
				return mList;
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return null;
		}
	}
	
    public static interface KSGetBookListV2TaskCallback
    {
    	void OnGetBookListV2Success(int tag, BookListV2Type listType, List<KSBookBean> bookList);
    	void OnGetBookListV2Fail(int tag, BookListV2Type listType);
    }
}
