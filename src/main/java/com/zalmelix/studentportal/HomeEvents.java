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
import com.zalmelix.studentportal.classes.Event;
import com.zalmelix.studentportal.classes.Student;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's events. The cached events.json is shown first. The server is asked when
 * there is no cache, when the cache is stale, or on swipe-refresh. A good reply is written to the
 * cache and then loaded back from it.
 */
public class HomeEvents extends Fragment
{
    // Objects
    public Context cActivity;
    public View vRoot;
    public Snackbar objSnackbar;
    public RecyclerView rvEvents;
    public LinearLayoutManager llManager;
    public EventsAdapter objAdapter;
    public SwipeRefreshLayout srLayout;
    public Student objStudent;
    /**
     * Set by a swipe. It keeps the fetch from showing the progress dialog; the fetch then stops
     * the refresh spinner and clears the flag.
     */
    public boolean bSwipeRefresh = false;
    public ArrayList<Event> alEvents;

    // CONSTRUCTOR
    public HomeEvents() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * A cache file modified within the last App.CACHE_TIME (two minutes) is only loaded. An older one
     * is loaded and then refreshed by a silent fetch. With no cache (modified time not above 0), a
     * fetch with the progress dialog runs instead.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        // If root view is NOT empty the return it to avoid UI duplication
        if(vRoot != null)
            return vRoot;

        // Get root view
        vRoot = inflater.inflate(R.layout.home_events, container, false);

        // Get Student
        objStudent = (Student) getArguments().getSerializable("Student");

        // Get context
        cActivity = getContext();

        // Get swipe-refresh layout
        srLayout = vRoot.findViewById(R.id.srlEvents);

        // Setup swipe-refresh color scheme
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));

        // Setup snackbar
        objSnackbar = Snackbar.make(srLayout, "Refreshing ...", Snackbar.LENGTH_LONG);

        // Register swipe-refresh event
        srLayout.setOnRefreshListener
        (
            new SwipeRefreshLayout.OnRefreshListener()
            {
                // A swipe fetch is silent, so the spinner stands in for the progress dialog.
                @Override
                public void onRefresh()
                {
                    // Set swipe-refresh flag to TRUE
                    bSwipeRefresh = true;

                    // Launch fetch task (silently)
                    new EventsFetchTask(true).execute();
                }
            }
        );

        // Get RecyclerView
        rvEvents = vRoot.findViewById(R.id.rvEvents);

        // Initialize events ArrayList
        alEvents = new ArrayList<Event>();

        // Initialize adapter
        objAdapter = new EventsAdapter(cActivity, alEvents);

        // RecyclerView size may change
        rvEvents.setHasFixedSize(false);

        // Attach Adapter to RecyclerView
        rvEvents.setAdapter(objAdapter);

        // Setup vertical linear layout manager
        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // Stack items from the end
        llManager.setStackFromEnd(true);

        // Setup order from bottom to top
        llManager.setReverseLayout(true);

        // Go to last item
        llManager.scrollToPosition(0);

        // Set Layout Manager to RecyclerView
        rvEvents.setLayoutManager(llManager);

        // Get time since file modification
        long iMilliseconds = Common.getModifiedTime(cActivity, "events.json");

        // Has file been modified?
        if (iMilliseconds > 0)
            new EventsLoadTask((System.currentTimeMillis() > (iMilliseconds + App.CACHE_TIME))).execute(); // Is local file too old?
        else
            new EventsFetchTask(false).execute(); // Fetch remote file

        return vRoot;
    }


    /**
     * An error bar still showing is dismissed when leaving the fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Dismiss the ticker
        if (objSnackbar != null)
            objSnackbar.dismiss();
    }


    //********************************************
    // Load from file
    //********************************************
    public class EventsLoadTask extends AsyncTask<Void, Void, String>
    {
        // Objects
        public boolean bRefreshAfterLoad = false;

            /**
             * Runs on the caller's thread; it takes its colour from cActivity, so it also runs
             * once the fragment is detached.
             * bRefreshAfterLoad chains a silent fetch once the cached list is shown. The fetch
             * always passes false here, so load and fetch never call each other endlessly.
             */
            public EventsLoadTask(boolean bRefreshAfterLoad)
            {
                // Pass refresh after load setting
                this.bRefreshAfterLoad = bRefreshAfterLoad;

                // Set snackbar background color
                objSnackbar.getView().setBackgroundColor( cActivity.getResources().getColor(R.color.colorRed));

                // Set text properties
                TextView tvText = objSnackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff")); // text color
            }
        @Override
        public String doInBackground(Void... unused)
        {
            // The file is read off the main thread; the text is parsed in onPostExecute.
            return Common.readFile(cActivity, "events.json");
        }

        @Override
        public void onPostExecute(String sJsonData)
        {
            // Entries are merged by Id. Known Ids are updated in place and new ones are added. A
            // lone empty record (iEvent 0) is dropped before the first real event goes in. Bad
            // JSON or a missing field ends in the catch, which keeps entries already merged and
            // shows an error.
            try
            {
                // Something in the storage?
                if (sJsonData != null && !sJsonData.equalsIgnoreCase(""))
                {
                    // Event item components
                    int iEvent;
                    String sTitle;
                    String sDate;
                    String sDetails;
                    String sPicture;
                    String sFile;

                    // Turn data string into JSON
                    JSONArray jaEvents = new JSONArray(sJsonData);
                    ArrayList<Integer> alIds = new ArrayList<>();

                    // Loop through each event
                    for (int i=0; i < jaEvents.length(); i++)
                    {
                        // Get event
                        iEvent = jaEvents.getJSONObject(i).getInt("Id");
                        alIds.add(iEvent);
                        // getInt and getString throw when a key is absent, so every event must
                        // carry Id, Title, Date, Details, Picture and File.
                        sTitle = jaEvents.getJSONObject(i).getString("Title");
                        sDate = jaEvents.getJSONObject(i).getString("Date");
                        sDetails = jaEvents.getJSONObject(i).getString("Details");
                        sPicture = jaEvents.getJSONObject(i).getString("Picture");
                        sFile = jaEvents.getJSONObject(i).getString("File");

                        // Create new event
                        Event oEvent = new Event(iEvent, sTitle, sDetails, sDate, sPicture, sFile);

                        // Look for the event object (if any)
                        if (!objAdapter.exists(oEvent))
                        {
                            // Check what is in the list
                            if (objAdapter.getItemCount() == 1 && alEvents.get(0).iEvent == 0)
                                objAdapter.remove(0); // Remove empty record

                            // Add to adapter
                            objAdapter.add(oEvent);
                        }
                        else
                        {
                            // Update item
                            objAdapter.update(oEvent);
                        }
                    }

                    // Drop events no longer in the file
                    for (int i = alEvents.size() - 1; i >= 0; i--)
                        if (!alIds.contains(alEvents.get(i).iEvent))
                            objAdapter.remove(i);

                    // Sort events in objAdapter
                    Collections.sort(alEvents);
                    // alEvents is the same list the adapter holds, so sorting by Event's natural
                    // order and reversing reorders the adapter's items.
                    Collections.reverse(alEvents);

                    // Scroll to last message (which is first item)
                    rvEvents.scrollToPosition( objAdapter.getItemCount() -1 );
                }
            }
            catch (Exception ex)
            {
                // Show snackbar (one short message)
                objSnackbar.setText("An ERROR occurred, please re-try");

                // Set background color
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                // Show snackbar
                objSnackbar.show();
            }

            // Nothing loaded?
            if (objAdapter.getItemCount() == 0)
            {
                // Add empty event
                objAdapter.add(new Event());
            }

            // Was it a swipe-refresh?
            if (bSwipeRefresh)
            {
                // Hide progress wheel
                srLayout.setRefreshing(false);

                // Reset swipe-refresh notification
                bSwipeRefresh = false;
            }

            // Refresh after load is set?
            if (this.bRefreshAfterLoad)
            {
                // Start fetch task (silently)
                new EventsFetchTask(true).execute();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }
    }


    //********************************************
    // Fetch from remote source
    //********************************************
    public class EventsFetchTask extends AsyncTask<Void, Void, String>
    {
        // Objects
        public ProgressBox objProgressBox = ProgressBox.setup(cActivity);
        /**
         * A silent fetch neither shows nor dismisses the progress dialog. The dialog is set up
         * from cActivity when the task is built, so tasks must be created after onCreateView has
         * set it.
         */
        public boolean bSilent = false;

            /**
             * Resets the shared snackbar's colors, which the error branches change.
             */
            public EventsFetchTask(boolean bSilent)
            {
                // Pass silent status
                this.bSilent = bSilent;

                // Set snackbar background color
                objSnackbar.getView().setBackgroundColor( cActivity.getResources().getColor(R.color.colorRed));

                // Set text properties
                TextView tvText = objSnackbar.getView().findViewById(R.id.snackbar_text);
                tvText.setTextColor(Color.parseColor("#ffffff")); // text color
            }
        /**
         * Sends the stored account id to events.php; the reply string is parsed in onPostExecute.
         */
        @Override
        public String doInBackground(Void... unused)
        {
            // Instantiate object
            ContentValues cvArguments = new ContentValues();

            // Add ID
            cvArguments.put("AccountId", App.sAccountId);

            // Make request & return reply
            return API.POST("events.php", cvArguments);
        }

        /**
         * Only a reply whose Status is OK, in any case, is used. Its Events array replaces
         * events.json, and a load with no chained fetch then rebuilds the list from that file. If
         * the write fails, nothing is reloaded. A null or unparsable reply, or one without Status,
         * ends in the catch.
         */
        @Override
        public void onPostExecute(String sJsonData)
        {
            try
            {
                // Parse string into Json object
                JSONObject objResponse = new JSONObject(sJsonData);

                // Did it return OK status?
                if (objResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Save fetched data to file
                    if ( Common.writeFile(cActivity, "events.json", objResponse.getJSONArray("Events").toString()) )
                    {
                        // Perform load task (on background)
                        new EventsLoadTask(false).execute();
                    }
                }
                else
                {
                    // Show snackbar
                    objSnackbar.setText("An ERROR occurred, please re-try");

                    // Set background color
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                    // Show snackbar
                    objSnackbar.show();
                }
            }
            catch (Exception ex)
            {
                // Show snackbar (one short message)
                objSnackbar.setText("An ERROR occurred, please re-try");

                // Set background color
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));

                // Show snackbar
                objSnackbar.show();
            }

            // Stop the swipe spinner, whether the fetch worked or not
            srLayout.setRefreshing(false);
            bSwipeRefresh = false;

            // Is this a silent call?
            if (!bSilent)
            {
                // Hide/close progress dialog
                if (objProgressBox != null && objProgressBox.isShowing())
                    objProgressBox.dismiss();
            }
        }

        /**
         * The dialog opens only for a plain fetch. It is skipped for swipe-refresh, where the
         * spinner shows progress, and for silent fetches.
         */
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // If remote fetch then show progress dialog
            if (!bSwipeRefresh && !bSilent)
                objProgressBox.show();
        }
    }


    //********************************************
    // Events adapter & viewer
    //********************************************
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder>
    {
        // View holder
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            // The layer we want to update dynamically
            public TextView tvTitle;
            public TextView tvDate;
            public TextView tvDetails;
            public LinearLayout llSeparator;
            public LinearLayout llAttachments;

            /**
             * Views are looked up from home_events_item. With the empty template, fields not in
             * that layout may be null.
             */
            public ViewHolder(View itemView)
            {
                // Call default constructor
                super(itemView);

                // Association between source/java & container/XML
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvDate = itemView.findViewById(R.id.tvDate);
                tvDetails = itemView.findViewById(R.id.tvDetails);
                llSeparator = itemView.findViewById(R.id.llSeparator);
                llAttachments = itemView.findViewById(R.id.llAttachments);
            }
        }

        // objects
        public List<Event> items;
        public Context context;

        // Provide a suitable constructor (depends on the kind of dataset)
        public EventsAdapter(Context context, List<Event> items)
        {
            // Pass variable
            this.items = items;
            // items is the same list as alEvents, so changes made through either are seen by both.
            this.context = context;
        }

        // Add
        public void add(Event item)
        {
            // Add item
            items.add(0, item);
            // New events always go to the front of the list.
            notifyItemInserted(0);
        }

        public void add(int iPosition, Event item)
        {
            // Add item
            items.add(iPosition, item);
            notifyItemInserted(iPosition);
        }

        // Remove
        public void remove(int iPosition)
        {
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        // Remove
        public void remove(Event item)
        {
            // The item must be in the list. indexOf gives -1 otherwise, and remove(-1) throws.
            int iPosition = items.indexOf(item);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        // Does the item already exists?
        public boolean exists(Event oEvent)
        {
            // Define reporting variable
            boolean bFound = false;

            // Loop through list
            for (int i=0; i<items.size(); i++)
            {
                // Does it already exist
                if (items.get(i).iEvent == oEvent.iEvent)
                {
                    // Update state
                    bFound = true;

                    // Events match on iEvent alone; other fields may differ.
                    break;
                }
            }

            // Return result
            return bFound;
        }

        // Update
        public void update(Event oEvent)
        {
            // Define position
            int iPosition = 0;

            // Loop through list
            for(int i=0; i < items.size(); i++)
            {
                // Is it same item?
                if (items.get(i).iEvent == oEvent.iEvent)
                {
                    // Update event data
                    items.get(i).sTitle = oEvent.sTitle;
                    items.get(i).sDate = oEvent.sDate;
                    items.get(i).sDetails = oEvent.sDetails;
                    items.get(i).sPicture = oEvent.sPicture;
                    items.get(i).sFile = oEvent.sFile;

                    // If no Id matches, iPosition stays 0 and row 0 is notified, so callers check
                    // exists() first.
                    iPosition = i;

                    break;
                }
            }

            // Update item
            notifyItemChanged(iPosition);
        }

        // Returns position as id
        @Override
        public long getItemId(int iPosition)
        {
            // Ids are positions, so they change whenever rows shift.
            return iPosition;
        }

        // Get item view type (position)
        @Override
        public int getItemViewType(int iPosition)
        {
            // Each position is its own view type, so a holder is only reused at the same position;
            // the empty record has a type of its own, so its holder never serves an event.
            // onCreateViewHolder picks the layout from the list as it is at that time.
            return (items.get(iPosition).iEvent == 0) ? -1 : iPosition;
        }

        // Fill item container with data
        @Override
        public void onBindViewHolder(ViewHolder holder, int iPosition)
        {
            // Define event
            Event oEvent = items.get(iPosition);

            // Not initialized?
            if (oEvent == null || oEvent.iEvent == 0 || holder == null || holder.tvTitle == null)
            { }
            else
            {
                // Fill fields with data
                holder.tvTitle.setText(oEvent.sTitle);
                // sDetails, sFile and sPicture are compared with equalsIgnoreCase, so they must
                // not be null. The empty record and template holders were skipped above.
                holder.tvDetails.setText(oEvent.sDetails);
                holder.tvDate.setText(Common.getFormattedDate(oEvent.sDate));

                // Set visibility status
                if (oEvent.sDetails.equalsIgnoreCase(""))
                    holder.tvDetails.setVisibility(View.GONE);
                else
                    holder.tvDetails.setVisibility(View.VISIBLE);

                // File(s) & picture(s) & text visibility
                if (oEvent.sDetails.equalsIgnoreCase("") && !oEvent.sFile.equalsIgnoreCase(""))
                    holder.llSeparator.setVisibility(View.GONE);
                else
                    holder.llSeparator.setVisibility(View.VISIBLE);

                // Need layout inflater
                LinearLayout llAttachments = holder.llAttachments;
                // Attachment rows are rebuilt on every bind. Clearing first keeps a rebound holder
                // from showing them twice.
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Remove previous attachments
                llAttachments.removeAllViews();
                // And the text views' listeners, which only an event with a picture or file sets
                holder.tvTitle.setOnClickListener(null);
                holder.tvDate.setOnClickListener(null);
                holder.tvDetails.setOnClickListener(null);

                // Has picture?
                if (!oEvent.sPicture.equalsIgnoreCase(""))
                {
                    // Inflate composer
                    LinearLayout llAttachment = (LinearLayout) layoutInflater.inflate(R.layout.global_picture_single, null);

                    // Attach component (to parent)
                    llAttachments.addView(llAttachment);

                    // Get picture view
                    ImageView ivPicture = llAttachment.findViewById(R.id.ivPicture);

                    // Load image into container
                    GlideApp
                            .with(cActivity)
                            .load(oEvent.sPicture)
                            .signature(new ObjectKey(oEvent.sPicture))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(ivPicture);

                    // Add index to picture view
                    ivPicture.setContentDescription(String.valueOf(iPosition));

                    // Register onClick event
                    ivPicture.setOnClickListener(pictureClickListener);

                    // Register onClick events (to other fields)
                    holder.tvTitle.setContentDescription(String.valueOf(iPosition));
                    // When a file is also attached, the block below replaces these listeners, so
                    // the text then opens the PDF.
                    holder.tvTitle.setOnClickListener(pictureClickListener);

                    holder.tvDate.setContentDescription(String.valueOf(iPosition));
                    holder.tvDate.setOnClickListener(pictureClickListener);

                    holder.tvDetails.setContentDescription(String.valueOf(iPosition));
                    holder.tvDetails.setOnClickListener(pictureClickListener);
                }

                // Has file attached(s)?
                if (!oEvent.sFile.equalsIgnoreCase(""))
                {
                    // Inflate composer
                    LinearLayout llAttachment = (LinearLayout) layoutInflater.inflate(R.layout.global_file_attachment, null);

                    // Attach component (to parent)
                    llAttachments.addView(llAttachment);

                    // Set file icon
                    ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);

                    // Add index to icon view
                    llAttachment.findViewById(R.id.ivIcon).setContentDescription(String.valueOf(iPosition));
                    llAttachment.findViewById(R.id.ivIcon).setOnClickListener(pdfClickListener);

                    // Set file name
                    ((TextView) llAttachment.findViewById(R.id.tvTitle)).setText(oEvent.sTitle);

                    // Add index to title view
                    llAttachment.findViewById(R.id.tvTitle).setContentDescription(String.valueOf(iPosition));
                    llAttachment.findViewById(R.id.tvTitle).setOnClickListener(pdfClickListener);

                    // Register onClick events (to other fields)
                    holder.tvTitle.setContentDescription(String.valueOf(iPosition));
                    holder.tvTitle.setOnClickListener(pdfClickListener);

                    holder.tvDate.setContentDescription(String.valueOf(iPosition));
                    holder.tvDate.setOnClickListener(pdfClickListener);

                    holder.tvDetails.setContentDescription(String.valueOf(iPosition));
                    holder.tvDetails.setOnClickListener(pdfClickListener);
                }
            }
        }

        // Return the size of the dataset (invoked by the layout manager)
        @Override
        public int getItemCount()
        {
            return items.size();
        }

        // Creates new views (invoked by the layout manager)
        @Override
        public EventsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Initialize view
            View v = inflater.inflate(R.layout.home_events_item, parent, false);

            // Is there only one item in object container?
            if (alEvents.size() == 1 && alEvents.get(0).iEvent == 0)
            {
                // Inflate empty template
                v = inflater.inflate(R.layout.home_events_empty, parent, false);
            }

            // Add view to holder
            ViewHolder vh = new ViewHolder(v);

            // With the empty template, tvTitle may be null. onBindViewHolder checks that and
            // iEvent 0, and then binds nothing.
            return vh;
        }

        // Picture viewer
        public View.OnClickListener pictureClickListener = new View.OnClickListener()
        {
            // The content description carries the bound position as a decimal string. It is parsed
            // back to index items, so this assumes the list has not shifted since binding.
            @Override
            public void onClick(View v)
            {
                // Get selected event's position
                int iPosition = Integer.parseInt(v.getContentDescription().toString());

                // Find event by position
                Event oEvent = items.get(iPosition);

                // Instantiate picture viewer
                Intent intent = new Intent(getActivity(), PictureViewer.class);

                // Pass arguments to picture viewer
                intent.putExtra("Title", oEvent.sTitle);
                intent.putExtra("Picture", oEvent.sPicture);

                // Launch activity
                startActivity(intent);
            }
        };

        // PDF viewer
        public View.OnClickListener pdfClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Get selected event's position
                int iPosition = Integer.parseInt(v.getContentDescription().toString());

                // Find event by position
                Event oEvent = items.get(iPosition);

                // Instantiate PDF viewer
                Intent intent = new Intent(getActivity(), PdfViewer.class);

                // Pass arguments to PDF viewer
                intent.putExtra("Title", oEvent.sTitle);
                intent.putExtra("URL", oEvent.sFile);

                // Launch activity
                startActivity(intent);
            }
        };
    }
}
