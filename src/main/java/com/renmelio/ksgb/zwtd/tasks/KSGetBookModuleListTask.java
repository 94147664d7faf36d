/*
 * Loads books for a discovery screen from the recommend-book or book-list service, chosen by
 * BookModuleListType, and reports them through KSGetDiscoverySingleBookListTaskCallback.
 * doInBackground picks the URL, fetches it and parses the response with getListFromJson. For ALL,
 * that parser also fills the four per-module lists boyList, girlList, godList and chiefList.
 * onPostExecute passes those four lists to getSelectedAllBooksSuccess for ALL and bookList to
 * getSelectedBooksSuccess for other types. A null bookList gives getSelectedBooksError. Calling
 * cancelCallback before the task runs skips the request; calling it before onPostExecute skips
 * delivery.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.content.Context;

import com.renmelio.ksgb.zwtd.bean.KSBookBean;
import android.util.Log;
import com.renmelio.ksgb.zwtd.utils.net.URLManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class KSGetBookModuleListTask extends KSBaseAsyncTask {

    private static final String TAG = "KSGetBookModuleListTask";
	Context mContext;
	KSGetDiscoverySingleBookListTaskCallback callback;
	public enum BookModuleListType {
		ALL, FREE, BOY, GIRL, Random
	}

	BookModuleListType type;
	List<KSBookBean> bookList;
	List<KSBookBean> boyList;
	List<KSBookBean> girlList;
	/**
	 * These four lists are filled only for ALL, and only for module numbers present in the
	 * response. A module missing from the data leaves its list null when it is passed to
	 * getSelectedAllBooksSuccess.
	 */
	List<KSBookBean> godList;
	List<KSBookBean> chiefList;
	public KSGetBookModuleListTask(Context context, BookModuleListType type)
	{
		mContext = context;
		// Starts as an empty list; a failed request sets it to null and ends in getSelectedBooksError.
		bookList = new LinkedList<KSBookBean>();
		this.type = type;
	}
	
	public void setCallback(KSGetDiscoverySingleBookListTaskCallback callback)
	{
		this.callback = callback;
	}


	@Override
	protected Object doInBackground(Object[] params) {
		try {
			if(callback == null)
			{
				return null;
			}
			String requesturl = "";
			switch (type) {
				case FREE:
					requesturl = "http://api.novels.example/v1/recommendbook/lists?page_no=1001&books_info=1&module_no=1012";
					break;
				case BOY:
					requesturl = "http://api.novels.example/v1/recommendbook/lists?page_no=1002&books_info=1&module_no=1022";
					break;
				case GIRL:
					requesturl = "http://api.novels.example/v1/recommendbook/lists?page_no=1003&books_info=1&module_no=1032";
					break;
				case ALL:
					requesturl = "http://api.novels.example/v1/recommendbook/lists?page_no=1000&books_info=1";
					break;
				case Random:
					// Random requests a page picked from 1 to 20, since nextInt(20) gives 0 to 19
					// and one is added, with nine books per page.
					requesturl = "http://api.novels.example/v1/book/lists?category_info=1&is_online=1&is_online=1&page=" + (new Random().nextInt(20) + 1) + "&num=9";
					break;
				default:
					break;
			}
			RequestParams reqParams= new RequestParams(requesturl);
			URLManager.addPublicParams(reqParams);
			String result = x.http().getSync(reqParams, String.class);
			// getListFromJson never returns null, so bookList becomes null only through the catch
			// below, for example when getSync itself throws.
			bookList = getListFromJson(result,type);
	    } catch (final Throwable e) {
            Log.e(TAG, e.toString());
			// onPostExecute turns this null into getSelectedBooksError.
			bookList = null;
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
				callback.getSelectedBooksError();
			}else if(type == BookModuleListType.ALL)
			{
				callback.getSelectedAllBooksSuccess(boyList, girlList, godList, chiefList);
			}else
			{
				callback.getSelectedBooksSuccess(bookList);
			}
		}
	}
	/**
	 * Parses result.data according to the type. An exception during parsing is logged and the
	 * books gathered so far are returned, so a half-parsed response still counts as success. A
	 * nonzero code or an empty data array gives an empty list.
	 */
	private List<KSBookBean> getListFromJson(String json,BookModuleListType type)
	{
		List<KSBookBean> mList = new LinkedList<KSBookBean>();
		try {
			JSONObject resultJSON = new JSONObject(json);
			JSONObject finalResultJSON = resultJSON.getJSONObject("result");
			JSONObject status = finalResultJSON.getJSONObject("status");
			int code = status.optInt("code", -1);
			if(code==0)
			{
				JSONArray dataArray = finalResultJSON.getJSONArray("data");
				if(dataArray.length() > 0)
				{
					KSBookBean bookBean;
					if(type == BookModuleListType.Random)
					{
						for (int i=0; i<dataArray.length(); i++)
						{
							JSONObject bookObj = dataArray.getJSONObject(i);
							bookBean = new KSBookBean(bookObj);
							mList.add(bookBean);
						}
					}else if(type == BookModuleListType.ALL)
					{
						// For ALL, each data element is one module, and its module_no picks the
						// target list. Every book also goes into mList, which makes bookList
						// non-null on success. If a module_no appears twice, the later element
						// replaces the earlier list. Module numbers other than the four listed are
						// skipped.
						for(int i=0;i<dataArray.length();i++)
						{
							JSONObject moduleObj = dataArray.getJSONObject(i);
							String module_no = moduleObj.optString("module_no");
							JSONArray bookArray = moduleObj.getJSONArray("books_info");
							if(module_no.equals("1002"))//boy
							{
								boyList = new LinkedList<KSBookBean>();
								for(int j=0;j<bookArray.length();j++)
								{
									bookBean = new KSBookBean(bookArray.getJSONObject(j));
									mList.add(bookBean);
									boyList.add(bookBean);
								}
							}else if (module_no.equals("1003"))//girl
							{
								girlList = new LinkedList<KSBookBean>();
								for(int j=0;j<bookArray.length();j++)
								{
									bookBean = new KSBookBean(bookArray.getJSONObject(j));
									mList.add(bookBean);
									girlList.add(bookBean);
								}
							}else if(module_no.equals("1004"))//god
							{
								godList = new LinkedList<KSBookBean>();
								for(int j=0;j<bookArray.length();j++)
								{
									bookBean = new KSBookBean(bookArray.getJSONObject(j));
									mList.add(bookBean);
									godList.add(bookBean);
								}
							}else if(module_no.equals("1005"))
							{
								chiefList = new LinkedList<KSBookBean>();
								for(int j=0;j<bookArray.length();j++)
								{
									bookBean = new KSBookBean(bookArray.getJSONObject(j));
									mList.add(bookBean);
									chiefList.add(bookBean);
								}
							}
						}
					}else
					{
						// For FREE, BOY and GIRL, only the books_info of the first data element is
						// read; any further elements are ignored.
						JSONObject firstData = dataArray.getJSONObject(0);
						JSONArray booksArray = firstData.getJSONArray("books_info");
						for (int i=0; i<booksArray.length(); i++)
						{
							JSONObject bookObj = booksArray.getJSONObject(i);
							bookBean = new KSBookBean(bookObj);
							mList.add(bookBean);
						}
					}

				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return mList;
	}
    public static interface KSGetDiscoverySingleBookListTaskCallback
    {
		void getSelectedBooksSuccess(List<KSBookBean> bookList);
		/**
		 * Any of the four lists may be null when its module is absent from the response.
		 */
		void getSelectedAllBooksSuccess(List<KSBookBean> boyBookList,List<KSBookBean> girlBookList,List<KSBookBean>godBookList,List<KSBookBean>chiefBookList);
		void getSelectedBooksError();
    }

	@Override
	public void cancelCallback() {
		callback = null;
	}
}
