/*
 * Fetches one page of books for a BookListShowType, choosing the endpoint and query parameters
 * from the type and up to three keywords. It reports the parsed books through
 * KSGetBookListTaskCallback, tagged with the caller's tag. doInBackground builds the request and
 * stores the parsed list in bookList. onPostExecute calls OnGetBookListError when bookList is null
 * and OnGetBookListFinish otherwise. orderBy is public so callers can change the sort before
 * execution; it defaults to "last_chapter_time DESC". With no callback set, or one cleared by
 * cancelCallback, the request and the delivery are both skipped.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import com.renmelio.ksgb.zwtd.enums.BookListShowType;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookListTask extends KSBaseAsyncTask{
    private static final String TAG = "KSGetBookListTask";
	Context mContext;
	KSGetBookListTaskCallback callback;
	BookListShowType showType;
	String keyWord;
	String keyWord2;//second key word
	String keyWord3;//third key word
	List<KSBookBean> bookList;
	int tag;
	int pageNum;
	int perPage;
	public String orderBy;
	/**
	 * The three constructors differ only in how many keywords they take. Keywords a constructor
	 * does not take are set to "", which the equals("") checks in doInBackground depend on.
	 */
	public KSGetBookListTask(Context context, BookListShowType showType, String keyword, int tag, int pageNum, int perPageNum)
	{
		mContext = context;
		this.showType = showType;
		this.keyWord = keyword;
		keyWord2 = "";
		keyWord3 = "";
		this.tag = tag;
		this.pageNum = pageNum;
		this.perPage = perPageNum;
		orderBy = "last_chapter_time DESC";
	}
	
	public KSGetBookListTask(Context context, BookListShowType showType, String keyWord1, String keyWord2, int tag, int pageNum, int perPageNum)
	{
		mContext = context;
		this.showType = showType;
		this.keyWord = keyWord1;
		this.keyWord2 = keyWord2;
		this.keyWord3 = "";
		this.tag = tag;
		this.pageNum = pageNum;
		this.perPage = perPageNum;
		orderBy = "last_chapter_time DESC";
	}
	
	public KSGetBookListTask(Context context, BookListShowType showType, String keyWord1, String keyWord2, String keyWord3, int tag, int pageNum, int perPageNum)
	{
		mContext = context;
		this.showType = showType;
		this.keyWord = keyWord1;
		this.keyWord2 = keyWord2;
		this.keyWord3 = keyWord3;
		this.tag = tag;
		this.pageNum = pageNum;
		this.perPage = perPageNum;
		orderBy = "last_chapter_time DESC";
	}
	public void setCallback(KSGetBookListTaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		try {
			if(callback == null)
			{
				return null ;
			}else 
			{
				String requestURL = "http://api.novels.example/v1/book/lists?category_info=1&is_online=1";
				// ST_FINISH and ST_NEW switch to ranking endpoints. Every other type keeps the
				// book/lists URL, whose query string already carries category_info and is_online.
				if(showType == BookListShowType.ST_FINISH)
				{
					requestURL = "http://api.novels.example/v1/booktop/wanben";
				}else if (showType == BookListShowType.ST_NEW)
				{
					requestURL = "http://api.novels.example/v1/booktop/newest";
				}
				RequestParams reqParams= new RequestParams(requestURL);
				
				URLManager.addPublicParams(reqParams);
				reqParams.addQueryStringParameter("page", ""+pageNum);
				reqParams.addQueryStringParameter("num", ""+perPage);
				// ST_TAG filters by plotlabel and site; when keyWord2 is "", site is removed again
				// and category_info is added instead. ST_CATALOG has no break and falls into
				// default, which adds nothing.
				switch (showType) {
				case ST_TAG:
					reqParams.addQueryStringParameter("plotlabel", keyWord);
					reqParams.addQueryStringParameter("site", keyWord2);
					reqParams.addQueryStringParameter("order_by", orderBy);
					if(keyWord2.equals(""))
					{
						reqParams.removeParameter("site");
						reqParams.addQueryStringParameter("category_info", "1");
					}
					break;
				case ST_SEARCH:
					reqParams.addQueryStringParameter("title_or_name", "%%"+keyWord);
					reqParams.addQueryStringParameter("is_online", "1");
					reqParams.addQueryStringParameter("order_by", orderBy);
					break;
				case ST_CATALOG:
					reqParams.addQueryStringParameter("site", keyWord);
					reqParams.addQueryStringParameter("order_by", orderBy);
				default:
					break;
				}
				// A non-empty keyWord3 applies to every show type: it adds category_id_1, sends
				// keyWord as name and drops plotlabel. For ST_TAG, for example, the tag keyword
				// moves from plotlabel to name.
				if(!keyWord3.equals(""))
				{
					reqParams.addQueryStringParameter("category_id_1", keyWord3);
					reqParams.addQueryStringParameter("name", keyWord);
					reqParams.removeParameter("plotlabel");
				}
				String result = x.http().getSync(reqParams, String.class);
				// Anything thrown in this block, whether by the network call or by a null keyword
				// in an equals check, leaves bookList null. onPostExecute turns that into
				// OnGetBookListError.
				bookList = getListFromJson(result);
			}
		} catch (final Throwable e) {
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
				callback.OnGetBookListError(tag);
			}else
			{
				callback.OnGetBookListFinish(tag, bookList);
			}
		}
	}
	/**
	 * Parses result.data into books. A nonzero status code or an empty data array yields an empty
	 * list, which still reaches OnGetBookListFinish. Only a parse exception returns null and so
	 * ends in OnGetBookListError.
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
    public static interface KSGetBookListTaskCallback
    {
		void OnGetBookListError(int tag);
		void OnGetBookListFinish(int tag,List<KSBookBean> bookList);
    }

	@Override
	public void cancelCallback() {
		callback = null;
	}
}
