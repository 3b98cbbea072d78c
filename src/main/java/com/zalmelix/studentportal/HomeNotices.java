/*
 * Shows a student's notices in a pull-to-refresh list that is always built from a local JSON cache
 * file. Server fetches only write that file and then start a load. The load parses the file and
 * merges the notices into the adapter by id: new ones are added, known ones are updated in place
 * and missing ones are removed, then the list is sorted and reversed. A notice with id 0 serves as
 * an empty-list placeholder with its own layout. The tasks are tied together by the swipe flag,
 * the shared snackbar and the list that the fragment and adapter hold in common.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.Notice;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNotices extends Fragment
{
	public View vRoot;
	public ArrayList<Notice> alNotices;
	public Context cActivity;
	public LinearLayoutManager llManager;
	public NoticesAdapter objAdapter;
	public RecyclerView rvNotices;
	public SwipeRefreshLayout srLayout;
	public Snackbar objSnackbar;
	public Student objStudent;
	/**
	 * Set by a swipe and cleared by whichever task stops the spinner; while it is true, a fetch
	 * shows no progress box.
	 */
	public boolean bSwipeRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Reuses the view inflated on an earlier call, so the list, adapter and tasks are not
		// rebuilt when the fragment's view is recreated.
		if (vRoot != null)
			return vRoot;
		
		vRoot = layoutInflater.inflate(R.layout.home_notices, container, false);
		
		// Needs arguments holding a serializable Student under the key Student; with no arguments
		// this line throws.
		objStudent = (Student) getArguments().getSerializable("Student");
		cActivity = getContext();
		
		srLayout = vRoot.findViewById(R.id.srlNotices);
		srLayout.setColorSchemeColors(
			Color.parseColor("#bb0000"),
			Color.parseColor("#ff9900"),
			Color.parseColor("#00bb00"),
			Color.parseColor("#0000bb")
		);
		// One snackbar is made here and reused by every task; both task constructors restyle it,
		// so it must exist before any task is created.
		objSnackbar = Snackbar.make(srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);
		srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				bSwipeRefresh = true;
				// A swipe always goes to the server; silent keeps the progress box away, as
				// bSwipeRefresh already does.
				new FetchNoticesTask(true).execute();
			}
		});
		
		rvNotices = vRoot.findViewById(R.id.rvNotices);
		alNotices = new ArrayList<>();
		// The adapter holds this same list object, so any change to alNotices changes what the
		// adapter shows.
		objAdapter = new NoticesAdapter(cActivity, alNotices);
		rvNotices.setHasFixedSize(false);
		rvNotices.setAdapter(objAdapter);
		
		llManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		llManager.setStackFromEnd(true);
		// With the layout reversed, position 0 sits at the bottom and the last index at the top.
		llManager.setReverseLayout(true);
		llManager.scrollToPosition(0);
		rvNotices.setLayoutManager(llManager);
		
		// Show cached notices first; refresh from the server if the cache is older than two minutes
		long lModified = Common.getModifiedTime(cActivity, "notices.json");
		if (lModified > 0)
		{
			// For example, if CACHE_TIME were 120000 ms, a file written three minutes ago is shown
			// and then silently refetched, while a file one minute old is only shown.
			if ((System.currentTimeMillis() > (lModified + App.CACHE_TIME)))
				new LoadNoticesTask(true).execute();
			else
				new LoadNoticesTask(false).execute();
		}
		else
			new FetchNoticesTask(false).execute();
		
		return vRoot;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// An error bar still showing is dismissed when leaving the screen.
		if (objSnackbar != null)
			objSnackbar.dismiss();
	}
	
	/**
	 * Posts the account id to the notices endpoint and, on an OK status, stores the Notices array
	 * as notices.json; the list itself is only filled by LoadNoticesTask.
	 */
	public class FetchNoticesTask extends AsyncTask<Void, Void, String>
	{
		public ProgressBox progressBox = ProgressBox.setup(cActivity);
		public boolean silent;

		public FetchNoticesTask(boolean silent)
		{
			this.silent = silent;
			
			// Resets the shared snackbar to a red background with white text each time a task is
			// created.
			objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
			TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tv.setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			// The box shows only for a non-silent fetch that a swipe did not start, since a swipe
			// has its own spinner.
			if (!bSwipeRefresh && !silent)
				progressBox.show();
		}
		
		@Override
		public String doInBackground(Void... params)
		{
			ContentValues cvPost = new ContentValues();
			cvPost.put("AccountId", App.sAccountId);
			
			return API.POST("notices.php", cvPost);
		}
		
		@Override
		public void onPostExecute(String result)
		{
			try
			{
				// A reply that does not parse as a JSON object, or that lacks Status or Notices,
				// throws and goes to the catch below.
				JSONObject jsResponse = new JSONObject(result);
				if (jsResponse.getString("Status").equalsIgnoreCase("OK"))
				{
					// If the write fails, nothing is loaded and the list keeps what it showed
					// before.
					if (Common.writeFile(cActivity, "notices.json", jsResponse.getJSONArray("Notices").toString()))
						new LoadNoticesTask(false).execute();
				}
				else
				{
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.show();
				}
			}
			catch(Exception e)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			// The fetch stops a swipe's spinner itself, as a failed one loads nothing after it.
			srLayout.setRefreshing(false);
			bSwipeRefresh = false;
			
			// A silent fetch never showed the box, and a swipe-started one skipped it too, hence
			// the isShowing check.
			if (!silent && (progressBox != null) && (progressBox.isShowing()))
				progressBox.dismiss();
		}
	}
	
	/**
	 * Reads notices.json off the main thread, then merges its entries into the adapter in
	 * onPostExecute.
	 */
	public class LoadNoticesTask extends AsyncTask<Void, Void, String>
	{
		public boolean refreshAfter;
		
		public LoadNoticesTask(boolean refreshAfter)
		{
			this.refreshAfter = refreshAfter;
			
			objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
			TextView tv = objSnackbar.getView().findViewById(R.id.snackbar_text);
			tv.setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}
		
		@Override
		public String doInBackground(Void... params)
		{
			return Common.readFile(cActivity, "notices.json");
		}
		
		@Override
		public void onPostExecute(String result)
		{
			try
			{
				// A missing or empty file skips the merge; the placeholder step below then covers
				// an empty list.
				if ((result != null) && (!result.equalsIgnoreCase("")))
				{
					JSONArray jaNotices = new JSONArray(result);
					ArrayList<Integer> alIds = new ArrayList<>();
					for (int i=0; i<jaNotices.length(); i++)
					{
						Notice objNotice = new Notice(
							jaNotices.getJSONObject(i).getInt("Id"),
							jaNotices.getJSONObject(i).getString("Title"),
							jaNotices.getJSONObject(i).getString("Notice"),
							jaNotices.getJSONObject(i).getString("Date"),
							jaNotices.getJSONObject(i).getString("Picture"),
							jaNotices.getJSONObject(i).getString("File")
						);
						// The ids collected here decide which current entries survive the sweep
						// below; a repeated id in the file just updates the first entry again.
						alIds.add(objNotice.iNotice);

						if (!objAdapter.exists(objNotice))
						{
							// Drop the empty-list placeholder before adding a real notice
							if ((objAdapter.getItemCount() == 1) && (alNotices.get(0).iNotice == 0))
								objAdapter.remove(0);

							objAdapter.add(objNotice);
						}
						else
							objAdapter.update(objNotice);
					}

					// Notices no longer in the file are dropped.
					for (int i = alNotices.size() - 1; i >= 0; i--)
						if (!alIds.contains(alNotices.get(i).iNotice))
							objAdapter.remove(i);

					// The sweep above walks backwards so removals do not shift indices it has yet
					// to visit; for example, ids [5,3,2] checked against a file holding [5,2]
					// remove index 1 only. Sorting uses Notice's own ordering and the reverse
					// flips it, both applied directly to the adapter's list.
					Collections.sort(alNotices);
					Collections.reverse(alNotices);

					// Scrolls to the last index, which the reversed layout draws at the top.
					rvNotices.scrollToPosition(objAdapter.getItemCount() - 1);
				}
			}
			catch (Exception e)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			// When the file holds no notices, the sweep also removes the placeholder, because id 0
			// is not among the file's ids, and a fresh placeholder is added here.
			if (objAdapter.getItemCount() == 0)
				objAdapter.add(new Notice());

			// A swipe's spinner is also stopped here, once the list is loaded.
			if (bSwipeRefresh)
			{
				srLayout.setRefreshing(false);
				bSwipeRefresh = false;
			}
			
			// After a stale cache is shown, a silent fetch runs; the load that fetch starts passes
			// false, so the cycle stops there.
			if (refreshAfter)
				new FetchNoticesTask(true).execute();
		}
	}
	
	/**
	 * Binds the shared notice list to rows and finds entries by id with linear scans.
	 */
	public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.ViewHolder>
	{
		public Context context;
		public List<Notice> items;

		public NoticesAdapter(Context context, List<Notice> items)
		{
			this.items = items;
			this.context = context;
		}

		/**
		 * New notices go in at index 0, which the reversed layout draws at the bottom.
		 */
		public void add(Notice objNotice)
		{
			items.add(0, objNotice);
			notifyItemInserted(0);
		}

		public void add(int index, Notice objNotice)
		{
			items.add(index, objNotice);
			notifyItemInserted(index);
		}
		
		/**
		 * Matches by id only, so an edited notice that keeps its id counts as existing.
		 */
		public boolean exists(Notice objNotice)
		{
			boolean found = false;
			for(int i=0; i<items.size(); i++)
			{
				if (items.get(i).iNotice == objNotice.iNotice)
				{
					found = true;
					break;
				}
			}
			return found;
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// The placeholder has a type of its own, so its empty holder never serves a notice.
			return (items.get(position).iNotice == 0) ? -1 : position;
		}

		/**
		 * Finds the entry through the list's own equality, while exists and update match by id.
		 */
		public void remove(Notice objNotice)
		{
			int position = items.indexOf(objNotice);
			items.remove(position);
			notifyItemRemoved(position);
		}

		public void remove(int index)
		{
			items.remove(index);
			notifyItemRemoved(index);
		}

		/**
		 * Copies the new fields into the existing object rather than replacing it, so the list
		 * keeps its instance; the only shown caller checks exists first, so a match is found.
		 */
		public void update(Notice objNotice)
		{
			int iPos = 0;
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).iNotice == objNotice.iNotice)
				{
					iPos = i;
					items.get(i).sTitle = objNotice.sTitle;
					items.get(i).sDate = objNotice.sDate;
					items.get(i).sNotice = objNotice.sNotice;
					items.get(i).sPicture = objNotice.sPicture;
					items.get(i).sFile = objNotice.sFile;
					break;
				}
			}

			notifyItemChanged(iPos);
		}

		/**
		 * The fields stay null when the inflated layout lacks those ids, which onBindViewHolder
		 * checks through tvTitle.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvTitle;
			public TextView tvDate;
			public TextView tvNotice;
			public LinearLayout llSeparator;
			public LinearLayout llAttachments;

			public ViewHolder(View v)
			{
				super(v);

				tvTitle = v.findViewById(R.id.tvTitle);
				tvDate = v.findViewById(R.id.tvDate);
				tvNotice = v.findViewById(R.id.tvNotice);
				llSeparator = v.findViewById(R.id.llSeparator);
				llAttachments = v.findViewById(R.id.llAttachments);
			}
		}

		@Override
		public NoticesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			View viewItem = layoutInflater.inflate(R.layout.home_notices_item, parent, false);

			// The layout is chosen from the list's state, not from viewType: a lone id-0 entry
			// gets the empty layout, and anything else gets a notice row.
			if ((alNotices.size() == 1) && (alNotices.get(0).iNotice == 0))
				viewItem = layoutInflater.inflate(R.layout.home_notices_empty, parent, false);

			return new ViewHolder(viewItem);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			final Notice objNotice = items.get(position);

			// Placeholder rows and holders without a title view are left unbound.
			if ((objNotice == null) || (objNotice.iNotice == 0) || (holder == null) || (holder.tvTitle == null))
				return;

			holder.tvTitle.setText(objNotice.sTitle);
			holder.tvNotice.setText(objNotice.sNotice);
			holder.tvDate.setText(Common.getFormattedDate(objNotice.sDate));

			if (objNotice.sNotice.equalsIgnoreCase(""))
				holder.tvNotice.setVisibility(View.GONE);
			else
				holder.tvNotice.setVisibility(View.VISIBLE);

			// The separator hides only when there is no text but a file is attached; for example,
			// empty text with a PDF hides it, while empty text with only a picture keeps it.
			if ((objNotice.sNotice.equalsIgnoreCase("")) && (!objNotice.sFile.equalsIgnoreCase("")))
				holder.llSeparator.setVisibility(View.GONE);
			else
				holder.llSeparator.setVisibility(View.VISIBLE);

			final LinearLayout llAttachments = holder.llAttachments;
			final LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Holders are reused, so attachment views from an earlier bind are cleared first.
			llAttachments.removeAllViews();
			// So are the text views' listeners, which only a notice with a picture or file sets.
			holder.tvTitle.setOnClickListener(null);
			holder.tvDate.setOnClickListener(null);
			holder.tvNotice.setOnClickListener(null);

			if (!objNotice.sPicture.equalsIgnoreCase(""))
			{
				LinearLayout llPicture = (LinearLayout) lInflater.inflate(R.layout.global_picture_single, null);
				llAttachments.addView(llPicture);

				ImageView ivPicture = llPicture.findViewById(R.id.ivPicture);
				// The URL serves as the cache signature, and a thumbnail at 20% size with the
				// placeholder shows until the full image fades in.
				GlideApp.with(cActivity)
						.load(objNotice.sPicture)
						.signature(new ObjectKey(objNotice.sPicture))
						.thumbnail(0.2f)
						.placeholder(R.mipmap.placeholder)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(ivPicture);

				// The position is stored as text in the content description, where the click
				// listeners read it back.
				ivPicture.setContentDescription(String.valueOf(position));
				ivPicture.setOnClickListener(onPictureClick);

				holder.tvTitle.setContentDescription(String.valueOf(position));
				holder.tvTitle.setOnClickListener(onPictureClick);
				holder.tvDate.setContentDescription(String.valueOf(position));
				holder.tvDate.setOnClickListener(onPictureClick);
				holder.tvNotice.setContentDescription(String.valueOf(position));
				holder.tvNotice.setOnClickListener(onPictureClick);
			}

			if (!objNotice.sFile.equalsIgnoreCase(""))
			{
				LinearLayout llFileAttachment = (LinearLayout) lInflater.inflate(R.layout.global_file_attachment, null);
				llAttachments.addView(llFileAttachment);

				((ImageView) llFileAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
				llFileAttachment.findViewById(R.id.ivIcon).setContentDescription(String.valueOf(position));
				llFileAttachment.findViewById(R.id.ivIcon).setOnClickListener(onFileClick);

				((TextView) llFileAttachment.findViewById(R.id.tvTitle)).setText(objNotice.sTitle);
				llFileAttachment.findViewById(R.id.tvTitle).setContentDescription(String.valueOf(position));
				llFileAttachment.findViewById(R.id.tvTitle).setOnClickListener(onFileClick);

				// When a notice has both a picture and a file, these replace the picture listeners
				// on the text views, so tapping the text opens the PDF while the picture itself
				// still opens the picture viewer.
				holder.tvTitle.setContentDescription(String.valueOf(position));
				holder.tvTitle.setOnClickListener(onFileClick);
				holder.tvDate.setContentDescription(String.valueOf(position));
				holder.tvDate.setOnClickListener(onFileClick);
				holder.tvNotice.setContentDescription(String.valueOf(position));
				holder.tvNotice.setOnClickListener(onFileClick);
			}
		}
		
		// The clicked view's content description holds the item position
		public View.OnClickListener onFileClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      	// Parses the stored position back into an index and opens the PDF viewer with that
      	// notice's title and file URL.
      	int position = Integer.parseInt(v.getContentDescription().toString());

        Notice objNotice = items.get(position);
        
        Intent intent = new Intent(getActivity(), PdfViewer.class);
    		intent.putExtra("Title", objNotice.sTitle);
    		intent.putExtra("URL", objNotice.sFile);
    		startActivity(intent);
      }
    };
    
    public View.OnClickListener onPictureClick = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
      	// Same lookup as the file listener, but opens the picture viewer with the notice's title
      	// and picture URL.
      	int position = Integer.parseInt(v.getContentDescription().toString());

        Notice objNotice = items.get(position);
        
        Intent intent = new Intent(getActivity(), PictureViewer.class);
    		intent.putExtra("Title", objNotice.sTitle);
    		intent.putExtra("Picture", objNotice.sPicture);
    		startActivity(intent);
      }
    };
	}
}
