/*
 * Shows a student's exams in a list, served from a local exams.json cache and refreshed from the
 * server. onCreateView gives the RecyclerView an adapter that shares the alExams list. It then
 * starts LoadExamsTask when the cache file exists, or FetchExamsTask when it does not.
 * FetchExamsTask posts the account id, writes the returned Exams array to the file and then runs
 * LoadExamsTask, which merges the file into alExams by exam id. A load started on a stale cache
 * ends by starting a FetchExamsTask in refresh mode, whose own reload runs without refresh, so the
 * chain stops there; an Exam with id 0 serves as the empty-list placeholder row.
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

import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.studentportal.classes.Student;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeExams extends Fragment
{
	/**
	 * Kept across onCreateView calls so the inflated view, adapter and loaded list are reused
	 * instead of rebuilt.
	 */
	public View vRoot;
	public Context cActivity;
	public RecyclerView rvExams;
	public ExamsAdapter objAdapter;
	public Student objStudent;
	/**
	 * The same list object is handed to the adapter, so changes made through the adapter show up
	 * here; onCreateViewHolder and LoadExamsTask also read it directly.
	 */
	public ArrayList<Exam> alExams;
	/**
	 * One snackbar is reused for every error message; each task restyles it in its constructor and
	 * onPause hides it.
	 */
	public Snackbar objSnackbar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returning the earlier view skips both re-inflation and the cache check, so no load task
		// runs again for this instance.
		if (vRoot != null)
		{
			return vRoot;
		}
		vRoot = inflater.inflate(R.layout.home_exams, container, false);
		// Needs arguments holding a Serializable Student under "Student"; if getArguments()
		// returned null this line would throw a NullPointerException.
		objStudent    = (Student) getArguments().getSerializable("Student");
		cActivity	  = getContext();
		rvExams		  = vRoot.findViewById(R.id.rvExams);
		objSnackbar   = Snackbar.make(vRoot.findViewById(R.id.llExams), "Refreshing ...", Snackbar.LENGTH_LONG);
		alExams	   	  = new ArrayList<Exam>();
		objAdapter    = new ExamsAdapter(cActivity, alExams);
		rvExams.setHasFixedSize(false);
		rvExams.setAdapter(objAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		layoutManager.setStackFromEnd(true);
		// Reverse layout draws position 0 at the bottom, so the highest positions appear at the
		// top of the screen.
		layoutManager.setReverseLayout(true);
		layoutManager.scrollToPosition(0);
		rvExams.setLayoutManager(layoutManager);
		// load cached data (refreshing it when older than two minutes), or fetch it from the API
		long lModifiedTime = Common.getModifiedTime(cActivity, "exams.json");
		// A modified time of 0 or less is treated as no cache file, so the data is fetched from
		// the network instead.
		if (lModifiedTime > 0)
		{
			// A cached file is shown at once. A background fetch follows only if the file is more
			// than App.CACHE_TIME (two minutes) old.
			new LoadExamsTask((System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME))).execute();
		}
		else
		{
			// Non-refresh mode, so the progress box is shown while the first download runs.
			new FetchExamsTask(false).execute();
		}
		return vRoot;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides any error a task has shown so it does not stay up after the fragment pauses.
		if (objSnackbar != null)
		{
			objSnackbar.dismiss();
		}
	}

	//***** INNER CLASS - EXAMS ************************************************************************//
	public class Exam implements Serializable, Comparable<Exam>
	{
		/**
		 * The server's exam id; 0 marks the placeholder row built by the no-argument constructor,
		 * so real exams need a nonzero id.
		 */
		public int		iExam;
		public String	sTitle;
		public String	sDate;
		public String 	sComments;
		public String 	sReportCard;

		/**
		 * Placeholder constructor; sDate stays null, which onBindViewHolder never reads because it
		 * skips any exam whose id is 0.
		 */
		public Exam()
		{
			this.iExam   		= 0;
			this.sTitle  		= "";
			this.sComments  	= "";
			this.sReportCard  	= "";
		}

		public Exam(int iExam, String sTitle, String sDate, String sComments, String sReportCard)
		{
			this.iExam   		= iExam;
			this.sTitle  		= sTitle;
			this.sDate  		= sDate;
			this.sComments  	= sComments;
			// Only the report card URL goes through Common.getDecodedUrl; the other fields are
			// stored as given.
			this.sReportCard  	= Common.getDecodedUrl(sReportCard);
		}

		public String getTitle()
		{
			return this.sTitle;
		}

		@Override
		public int compareTo(Exam object)
		{
			// Orders by descending id: ids 3, 7, 5 sort to 7, 5, 3.
			return this.iExam > object.iExam ? -1 : this.iExam == object.iExam ? 0 : 1;
		}
	} //****** end of inner class


	//***** INNER CLASS - ADAPTER **********************************************************************//
	public class ExamsAdapter extends RecyclerView.Adapter<ExamsAdapter.ViewHolder>
	{
		public Context		context;
		public List<Exam>	exams;

		public ExamsAdapter(Context context, List<Exam> exams)
		{
			this.exams    = exams;
			this.context  = context;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Every position gets its own view type, so a holder is never reused for another
			// position, and the placeholder has a type of its own, so its holder never serves an
			// exam. This lets onCreateViewHolder pick the layout per row.
			return (exams.get(position).iExam == 0) ? -1 : position;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater 	inflater = LayoutInflater.from(parent.getContext());
			View    		v = inflater.inflate(R.layout.home_exams_item, parent, false);
			// The empty layout is chosen only when the whole list is the single placeholder, and
			// this is checked on alExams rather than on viewType.
			if ((alExams.size() == 1) && (alExams.get(0).iExam == 0))
			{
				v = inflater.inflate(R.layout.home_exams_empty, parent, false);
			}
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			Exam objExam = exams.get(position);
			// The placeholder (id 0) and any holder whose layout has no tvTitle are left unbound.
			if ((objExam != null) && (holder != null) && (objExam.iExam != 0) && (holder.tvTitle != null))
			{
				holder.tvTitle.setText(objExam.sTitle);
				holder.tvDate.setText(Common.getFormattedDate(objExam.sDate));
				holder.tvComments.setText(objExam.sComments);
				// Each clickable view carries its row position as its content description;
				// clickListener parses that back to find the exam.
				holder.tvTitle.setContentDescription(String.valueOf(position));
				holder.tvTitle.setOnClickListener(clickListener);
				holder.tvDate.setContentDescription(String.valueOf(position));
				holder.tvDate.setOnClickListener(clickListener);
				holder.tvComments.setContentDescription(String.valueOf(position));
				holder.tvComments.setOnClickListener(clickListener);
				if (objExam.sComments.equalsIgnoreCase("")) { holder.tvComments.setVisibility(View.GONE); } else { holder.tvComments.setVisibility(View.VISIBLE); }
				// The separator is hidden only when there are no comments and a report card row
				// follows; empty comments with an empty report card still keep it visible.
				if (objExam.sComments.equalsIgnoreCase("") && !objExam.sReportCard.equalsIgnoreCase("")) { holder.llSeparator.setVisibility(View.GONE); } else { holder.llSeparator.setVisibility(View.VISIBLE); }
				// remove any previous layouts, then populate
				final LinearLayout llAttachment = holder.llAttachments;
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Clearing first stops a holder that is bound again from gaining a second report
				// card row.
				llAttachment.removeAllViews();
				// An exam without a report card gets no report card row.
				if (objExam.sReportCard.equalsIgnoreCase("")) return;
				LinearLayout item = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
				llAttachment.addView(item);
				((ImageView)item.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
				item.findViewById(R.id.ivIcon).setContentDescription(String.valueOf(position));
				item.findViewById(R.id.ivIcon).setOnClickListener(clickListener);
				((TextView)item.findViewById(R.id.tvTitle)).setText("Report Card");
				item.findViewById(R.id.tvTitle).setContentDescription(String.valueOf(position));
				item.findViewById(R.id.tvTitle).setOnClickListener(clickListener);
			}
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemCount()
		{
			return exams.size();
		}

		public boolean exists(Exam objExam)
		{
			// Compares ids only, so an exam already in the list keeps its old title, date and
			// comments even if the file has changed them.
			boolean bResult = false;
			for (int i=0; i<exams.size(); i++)
			{
				if (exams.get(i).iExam == objExam.iExam)
				{
					bResult = true;
					break;
				}
			}
			return bResult;
		}

		public void add(Exam objExam)
		{
			// New exams go in at position 0; the sort in LoadExamsTask then sets the final order.
			exams.add(0, objExam);
			notifyItemInserted(0);
		}

		public void add(int position, Exam objExam)
		{
			exams.add(position, objExam);
			notifyItemInserted(position);
		}

		public void remove(Exam objExam)
		{
			// indexOf compares by reference here, because Exam does not override equals.
			int position = exams.indexOf(objExam);
			exams.remove(position);
			notifyItemRemoved(position);
		}

		public void remove(int position)
		{
			exams.remove(position);
			notifyItemRemoved(position);
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView 		tvTitle;
			public TextView 		tvDate;
			public TextView 		tvComments;
			public LinearLayout 	llSeparator;
			public LinearLayout 	llAttachments;

			public ViewHolder(View v)
			{
				super(v);
				tvTitle		   = v.findViewById(R.id.tvTitle);
				tvDate 		   = v.findViewById(R.id.tvDate);
				tvComments 	   = v.findViewById(R.id.tvComments);
				llSeparator	   = v.findViewById(R.id.llSeparator);
				llAttachments  = v.findViewById(R.id.llAttachments);
			}
		}

		public View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int iPosition = Integer.parseInt(view.getContentDescription().toString());
				Exam objExam  = exams.get(iPosition);
				// Every clickable view in a row opens the report card URL in PdfViewer, not only
				// the report card row.
				Intent intent = new Intent(getActivity(), PdfViewer.class);
				intent.putExtra("URL", objExam.sReportCard);
				intent.putExtra("Title", objExam.sTitle);
				startActivity(intent);
			}
		};
	}

	//***** INNER CLASS - FETCH EXAMS **************************************************************//
	public class FetchExamsTask extends AsyncTask<Void, Void, String>
	{
		public ProgressBox 	progressBox;
		public boolean		refresh;

		public FetchExamsTask(boolean refresh)
		{
			// A progress box is created for every fetch, but it is shown and dismissed only when
			// refresh is false.
			progressBox = ProgressBox.setup(cActivity);
			this.refresh = refresh;
			// Styles the shared snackbar red with white text before any error can be shown.
			objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
			TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		public String doInBackground(Void... voids)
		{
			ContentValues params = new ContentValues();
			params.put("AccountId", App.sAccountId);
			// The raw response string is returned unparsed; parsing happens on the UI thread in
			// onPostExecute.
			return API.POST("exams.php", params);
		}

		@Override
		public void onPostExecute(String result)
		{
			try
			{
				// A null or malformed response throws here and falls into the catch block, which
				// shows the same error as a non-OK status.
				JSONObject jsonResults = new JSONObject(result);

				String sStatus = jsonResults.getString("Status");
				// Status is matched case-insensitively, so "ok" also counts.
				if (sStatus.equalsIgnoreCase("OK"))
				{
					// write to file
					if (Common.writeFile(cActivity, "exams.json", jsonResults.getJSONArray("Exams").toString()))
					{
						// The list is reloaded from the file, not from the response, and only if
						// the write succeeded. Passing false keeps this reload from starting
						// another fetch.
						new LoadExamsTask(false).execute();
					}
				}
				else
				{
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.show();
				}
			}
			catch (Exception e)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			// close progress box
			if (!refresh)
			{
				if ((progressBox != null) && (progressBox.isShowing()))
				{
					progressBox.dismiss();
				}
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if (!refresh)
			{
				progressBox.show();
			}
		}

	} //****** end of fetch exams class


	//***** INNER CLASS - LOAD EXAMS **********************************************************//
	public class LoadExamsTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * When true, a background FetchExamsTask follows the load.
		 */
		public boolean refresh;

		public LoadExamsTask(boolean refresh)
		{
			this.refresh = refresh;
			objSnackbar.getView().setBackgroundColor(cActivity.getResources().getColor(R.color.colorRed));
			TextView textView = objSnackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
		}

		@Override
		public String doInBackground(Void... voids)
		{
			// The file is read off the UI thread; parsing and merging happen in onPostExecute.
			return Common.readFile(cActivity, "exams.json");
		}

		@Override
		public void onPostExecute(String result)
		{
			try
			{
				if ((result != null) && (!result.equalsIgnoreCase("")))
				{
					final JSONArray jsonExams  = new JSONArray(result);
					ArrayList<Integer> alIds = new ArrayList<>();
					// populate array with exams
					for (int i=0; i<jsonExams.length(); i++)
					{
						// Each object must have Id, Title, Date, Comments and ReportCard; a
						// missing key throws and stops the merge partway, keeping the entries
						// added so far.
						int iExam = jsonExams.getJSONObject(i).getInt("Id");
						// These ids drive the removal pass below, which runs from the end so that
						// each removal does not shift indices still to be checked.
						alIds.add(iExam);
						String sTitle = jsonExams.getJSONObject(i).getString("Title");
						String sDate = jsonExams.getJSONObject(i).getString("Date");
						String sComments = jsonExams.getJSONObject(i).getString("Comments");
						String sReportCard = jsonExams.getJSONObject(i).getString("ReportCard");
						Exam objExam = new Exam(iExam, sTitle, sDate, sComments, sReportCard);
						// check if exists and add
						if (!objAdapter.exists(objExam))
						{
							// remove empty entry before adding the first item
							if ((objAdapter.getItemCount() == 1) && (alExams.get(0).iExam == 0))
							{
								objAdapter.remove(0);
							}
							objAdapter.add(objExam);
						}
					}
					// drop exams no longer in the file
					for (int i = alExams.size() - 1; i >= 0; i--)
						if (!alIds.contains(alExams.get(i).iExam))
							objAdapter.remove(i);
					// sort and reverse (the reverse layout then shows the latest entry on top)
					Collections.sort(alExams);
					// Sorting descending and then reversing gives ascending ids, so 7, 5, 3
					// becomes 3, 5, 7 and the highest id sits at the last position.
					Collections.reverse(alExams);
					// ensure latest entry is visible
					rvExams.scrollToPosition(objAdapter.getItemCount() - 1);
				}
			}
			catch (Exception e)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			// display an empty entry if no records found
			if ((objAdapter.getItemCount() == 0))
			{
				// This runs after the try as well, so a parse error on an empty list also ends
				// with the placeholder row.
				objAdapter.add(new Exam());
			}
			// refresh records in background
			if (refresh)
			{
				// This runs even when parsing failed, so a broken cache can still be replaced by a
				// fresh download.
				new FetchExamsTask(true).execute();
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

	} //****** end of load exams class

}
