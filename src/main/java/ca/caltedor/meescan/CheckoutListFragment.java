/*
 * Shows the items scanned in the current checkout or return session as a list, reading all session
 * state from the shared AppSession singleton. Scans arrive through returnItem, pull-to-refresh
 * through onRefresh, and a Handler-based timer is run by resumePolling and pausePolling. Scans and
 * refreshes end in onComplete, which is also the CompletionCallback entry point; it refreshes the
 * ItemAdapter, which tells the hosting activity the new item count. updateViews picks one of three
 * screens: an offsite empty state, the scanning list with its animated reminder banner, or a
 * not-allowed message. Ending the session goes from promptReceipts to submitCheckout, while the
 * busy flag freezes list updates and the destroyed flag turns every asynchronous callback into a
 * no-op once the fragment is gone.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the pull-to-refresh listener and the list's long-click listener, and, while
 * polling, as AppSession.sessionListener; the CompletionCallback and PollListener overrides below
 * are how the session reaches it.
 */
public class CheckoutListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CompletionCallback, AdapterView.OnItemLongClickListener, app.resources.PollListener
{

    /**
     * Implemented by the hosting activity, which onCreateView casts to this type; it receives the
     * total session item count after each list refresh that busy does not suppress.
     */
    public interface CountListener
    {
        void onCountChanged( int count );
    }

    // widgets
    private FloatingActionButton addButton;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ImageView statusIcon;
    private Button emptyStateButton;
    private TextView emptyStateText;
    private View emptyStateView;
    private View headerView;
    private TextView warningText;
    private View warningContainer;

    // so we can refresh with a timer
    private Handler handler;
    /**
     * Set in onDestroy; each asynchronous callback in this class checks it first and returns, so
     * results that arrive after destruction touch no views.
     */
    private boolean destroyed;

    /**
     * Identity token for the polling loop: only the Runnable currently stored here may fetch or
     * reschedule, and pausePolling clears it to stop the loop.
     */
    private Runnable refreshTask = null;

    // so we can update ourselves
    private View rootView;
    private ItemAdapter adapter;
    private Context context;
    private View progressOverlay;
    private View loadingOverlay;

    // show the reminder row
    private boolean showReminderRow = false;
    /**
     * Slid in above the list when nothing is pending and something is checked out; its measured
     * height sets how far the list is pushed down.
     */
    private View reminderBanner;

    // set while the session is being ended, so we ignore the UI update
    private boolean busy = false;

    // so we don't get called when not ready
    private boolean viewReady = false;

    // preferences
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MeescanApplication.getInstance() );

    // view helper methods
    private void showErrorDialog( String message )
    {
        // Plain dialog with a single OK button and no listener, so it only informs and changes no
        // state.
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder( getActivity() );
        errorDialogBuilder.setTitle( getString( R.string.title_error ) );
        errorDialogBuilder.setMessage( message );
        errorDialogBuilder.setPositiveButton( R.string.button_ok, null );
        errorDialogBuilder.create().show();
    }

    // show the scanner if we are onsite
    private void toggleScanner()
    {
        // Hidden when offsite or when the current mode lacks permission: canCheckin governs
        // returns (itemReturn true) and canCheckout governs checkouts.
        if( AppSession.getInstance().isOffsite() || ( AppSession.getInstance().itemReturn ? !AppSession.getInstance().canCheckin : !AppSession.getInstance().canCheckout ) )
        {
            hideFab();
        }
        else
        {
            addButton.show();
            // The label is a separate view, so it is shown and hidden together with the button
            // here and in hideFab.
            rootView.findViewById( R.id.codeFab_label ).setVisibility( View.VISIBLE );
        }
    }

    // show confirmation dialog
    private void showConfirmDialog( String message, final FlagCallback callback )
    {
        // A null message skips the dialog and reports true at once, so callers run their follow-up
        // step whether or not there is a message.
        if( message == null )
        {
            callback.onResult( true );
        }
        else
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( getActivity() );
            alertDialogBuilder.setMessage( message );
            // Cancelling with back or an outside touch reports true just like OK, so the follow-up
            // runs however the dialog closes.
            alertDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    dialog.dismiss();
                    callback.onResult( true );
                }
            } );
            alertDialogBuilder.setPositiveButton( R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    callback.onResult( true );
                }
            } );
            alertDialogBuilder.create().show();
        }
    }

    // hide the progress spinner
    private void hideProgress()
    {
        // Clears both views, whether or not showProgress was asked for the overlay.
        progressOverlay.setVisibility( View.GONE );
        loadingOverlay.setVisibility( View.GONE );
    }

    // show the progress spinner
    private void showProgress( boolean overlay )
    {
        progressOverlay.setVisibility( View.VISIBLE );
        progressOverlay.bringToFront();

        // Pull-to-refresh passes false so only the spinner shows; scans and session actions pass
        // true so the loading message also covers the screen.
        if( overlay )
        {
            loadingOverlay.setVisibility( View.VISIBLE );
            loadingOverlay.bringToFront();
        }
    }

    // end the session
    private void submitCheckout( String printerID )
    {
        // printerID is null when no receipt should be printed, as chosen in promptReceipts.
        showProgress( true );

        // Freezes the adapter: ItemAdapter.notifyDataSetChanged ignores calls while this is true,
        // so session changes during the end request do not redraw the list.
        busy = true;

        AppSession.getInstance().endSession( printerID, new StatusCallback()
        {
            @Override
            public void onResult( boolean success, String URL, String message )
            {
                // if destroyed fragment, no-op
                if( destroyed )
                {
                    return;
                }

                // On success busy stays true and the progress stays up, because the activity moves
                // on to the rating screen with the returned URL.
                if( success )
                {
                    // open the rating screen
                    ( (MainActivity) getActivity() ).openRatingScreen( URL );
                }
                else
                {
                    hideProgress();

                    // busy must be cleared before onComplete, or the adapter would still drop the
                    // refresh.
                    busy = false;

                    onComplete();

                    showErrorDialog( message );
                }
            }
        } );
    }

    // the list adapter for the main view
    private class ItemAdapter extends BaseAdapter
    {
        /**
         * Obtained from the activity when the adapter is built, so the adapter must be created
         * while the fragment is attached.
         */
        final LayoutInflater inflater;

        // the class that contains us
        CountListener listener;

        /**
         * listener may be null, in which case count notifications are skipped.
         */
        ItemAdapter( CountListener listener )
        {
            this.inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            this.listener = listener;
        }

        @Override
        public int getViewTypeCount()
        {
            // One type for each row kind 0 to 4 returned by getItemViewType, so a recycled view
            // handed back to getView always has the layout for its type.
            return 5;
        }

        /**
         * Rows are ordered as follows: if anything is pending, a reminder header, the pending
         * items, then the optional reminder row; after that a section header and the checked-out
         * items. Example with 2 pending, the reminder row on and 3 checked out: position 0 is type
         * 0, positions 1 and 2 are type 1, 3 is type 2, 4 is type 3, and 5 to 7 are type 4.
         */
        @Override
        public int getItemViewType( int position )
        {
            // Counted on every call, so the layout follows the live session without any cached
            // state.
            int above = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.PENDING );

            if( above > 0 )
            {
                if( position == 0 )
                {
                    return 0;
                }
                else
                {
                    // count off
                    --position;
                }

                // position now counts from the first pending item; once above is subtracted it
                // counts from the first row after the pending block.
                if( position < above )
                {
                    return 1;
                }
                else
                {
                    position -= above;
                }

                if( showReminderRow )
                {
                    if( position == 0 )
                    {
                        return 2;
                    }
                    else
                    {
                        --position;
                    }
                }
            }

            // With nothing pending the list starts here, so position 0 is the checked-out section
            // header.
            if( position == 0 )
            {
                return 3;
            }

            return 4;
        }

        @Override
        public int getCount()
        {
            int above = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.PENDING );
            int below = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.CHECKED_OUT );

            // Each non-empty block adds one header row, and the reminder row counts only when
            // there is a pending block. Example: 2 pending, reminder on and 3 checked out gives (1
            // + 1 + 2) + (1 + 3) = 8; with no items at all the count is 0.
            return ( ( above > 0 ) ? ( 1 + ( showReminderRow ? 1 : 0 ) + above ) : 0 ) + ( ( below > 0 ) ? ( 1 + below ) : 0 );
        }

        @Override
        public Object getItem( int position )
        {
            // Walks the same offsets as getItemViewType; header and reminder rows return null, and
            // onItemLongClick relies on that to ignore them.
            int above = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.PENDING );

            if( above > 0 )
            {
                // Position 0 of a pending block is the reminder header, which has no item.
                if( position == 0 )
                {
                    return null;
                }
                else
                {
                    --position;
                }

                if( position < above )
                {
                    // Index among the pending items only, in the order sessionItems keeps them.
                    return AppSession.getInstance().sessionItems.getItem( LibraryItem.Disposition.PENDING, position );
                }
                else
                {
                    position -= above;
                }

                if( showReminderRow )
                {
                    if( position == 0 )
                    {
                        // The reminder row carries no item.
                        return null;
                    }
                    else
                    {
                        --position;
                    }
                }
            }

            if( position == 0 )
            {
                return null;
            }
            else
            {
                --position;
            }

            // position has now been reduced to an index among the checked-out items.
            return AppSession.getInstance().sessionItems.getItem( LibraryItem.Disposition.CHECKED_OUT, position );
        }

        @Override
        public long getItemId( int position )
        {
            // Every row reports id 0 and hasStableIds is false, so the list cannot follow rows
            // across changes and rebinds them by position.
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView( int position, View view, ViewGroup parent )
        {
            // The type decides both which layout is inflated and whether item data is bound below.
            int type = getItemViewType( position );

            if( view == null )
            {
                // Inflation and the fixed text setup happen only for a fresh view; a recycled view
                // of the same type keeps the text set when it was created.
                switch( type )
                {
                    case 0:
                    {
                        view = inflater.inflate( R.layout.row_deactivate_reminder, parent, false );

                        // In return mode the header speaks of reactivation instead of
                        // deactivation.
                        if( AppSession.getInstance().itemReturn )
                        {
                            ( (TextView) view.findViewById( R.id.reminder_title ) ).setText( R.string.title_reactivate_reminder );
                            ( (TextView) view.findViewById( R.id.section_message ) ).setText( R.string.message_reactivate_reminder );
                        }

                        // customizable message
                        String message = AppSession.getInstance().getText( AppSession.getInstance().itemReturn ? "return_reactivate_reminder" : "checkout_deactivate_reminder" );

                        // A server-provided text, when present, replaces either built-in message.
                        if( message != null )
                        {
                            ( (TextView) view.findViewById( R.id.section_message ) ).setText( message );
                        }
                    }
                    break;

                    case 1:
                    {
                        view = inflater.inflate( R.layout.row_book, parent, false );
                    }
                    break;

                    case 2:
                    {
                        view = inflater.inflate( R.layout.row_reminder, parent, false );
                    }
                    break;

                    case 3:
                    {
                        view = inflater.inflate( R.layout.row_section_header, parent, false );

                        // Return mode relabels this section as checked in.
                        if( AppSession.getInstance().itemReturn )
                        {
                            ( (TextView) view.findViewById( R.id.section_title ) ).setText( R.string.text_checkedin_section_header );
                        }
                    }
                    break;

                    case 4:
                    {
                        view = inflater.inflate( R.layout.row_book, parent, false );
                    }
                    break;
                }
            }

            // update the view
            if( type == 1 || type == 4 )
            {
                // Item rows are rebound on every call, because a recycled row_book view still
                // holds the previous item's text.
                LibraryItem item = (LibraryItem) getItem( position );

                ( (TextView) view.findViewById( R.id.row_title ) ).setText( item.title );
                ( (TextView) view.findViewById( R.id.row_codeTextView ) ).setText( item.code );

                // Stays empty when there is no due date, which clears any date left over from a
                // recycled row.
                String dateString = "";

                if( item.dueDate != null )
                {
                    // A nonzero display_due_time setting shows date and time in short form;
                    // otherwise only the date is shown, in medium form.
                    DateFormat dateFormat = AppSession.getInstance().getIntSetting( "display_due_time", 0 ) != 0 ? DateFormat.getDateTimeInstance( java.text.DateFormat.SHORT, java.text.DateFormat.SHORT ) : DateFormat.getDateInstance( java.text.DateFormat.MEDIUM );

                    dateString = String.format( getResources().getString( R.string.text_book_due_date ), dateFormat.format( item.dueDate ) );
                }

                ( (TextView) view.findViewById( R.id.row_detailTextView ) ).setText( dateString );

                // These defaults apply to any media type not matched below.
                int labelID = R.string.text_other_media;
                int iconID = R.drawable.other_media;

                switch( item.mediaType )
                {
                    case BOOK:
                    {
                        labelID = R.string.text_book;
                        iconID = R.drawable.book;
                    }
                    break;

                    case CD:
                    {
                        labelID = R.string.text_audio;
                        iconID = R.drawable.cd;
                    }
                    break;

                    case DVD:
                    {
                        labelID = R.string.text_video;
                        iconID = R.drawable.dvd;
                    }
                    break;

                    case JOURNAL:
                    {
                        labelID = R.string.text_journal;
                        iconID = R.drawable.journal;
                    }
                    break;

                    case MAGAZINE:
                    {
                        labelID = R.string.text_magazine;
                        iconID = R.drawable.magazine;
                    }
                    break;
                }

                ( (TextView) view.findViewById( R.id.row_bookTypeTextView ) ).setText( labelID );
                ( (ImageView) view.findViewById( R.id.row_bookIconImageView ) ).setImageResource( iconID );
            }

            return view;
        }

        // skip updates while the session is being ended
        @Override
        public void notifyDataSetChanged()

        {
            // While busy, both the refresh and the count notification are dropped, not queued;
            // submitCheckout calls onComplete after clearing busy to catch up.
            if( !busy )
            {
                super.notifyDataSetChanged();

                if( listener != null )
                {
                    // Reports the total of all session items, pending and checked out together.
                    listener.onCountChanged( AppSession.getInstance().sessionItems.count() );
                }
            }
        }
    }

    // check in/check out an item
    public void returnItem( String code, final FlagCallback callback )
    {
        // The request goes through AppSession.checkOutItem, and the progress overlay stays up
        // until it answers.
        showProgress( true );

        AppSession.getInstance().checkOutItem( code, new ResultCallback()
        {
            @Override
            public void onResult( boolean success, String message )
            {
                // if destroyed fragment, no-op
                if( destroyed )
                {
                    return;
                }

                hideProgress();

                // onComplete is deferred into the dialog callback, so the list changes only after
                // the message is dismissed; with a null message it runs at once. The caller's
                // callback below fires right away without waiting for the dialog.
                if( success )
                {
                    showConfirmDialog( message, new FlagCallback()
                    {
                        @Override
                        public void onResult( boolean success )
                        {
                            onComplete();
                        }
                    } );
                }
                else
                {
                    showErrorDialog( message );
                }

                // tell the caller
                callback.onResult( success );
            }
        } );
    }

    // when the floating action button is pressed, call this to give us the action
    public void handleTouch( MotionEvent event )
    {
        // Hides the button on press once items are already scanned, and restores it on release or
        // cancel through toggleScanner, which shows it only when scanning is allowed.
        switch( event.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
            {
                if( AppSession.getInstance().sessionItems.count() > 0 )
                {
                    hideFab();
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                toggleScanner();
            }
            break;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Kept for building dialogs and loading resources outside this method.
        context = getActivity();

        // inflate and assign widgets
        rootView = inflater.inflate( R.layout.fragment_checkoutlist, container, false );
        headerView = rootView.findViewById( R.id.fragment_checkoutlist_header );
        addButton = rootView.findViewById( R.id.codeFab );
        refreshLayout = rootView.findViewById( R.id.pullToRefresh );
        refreshLayout.setOnRefreshListener( this );
        listView = rootView.findViewById( R.id.fragment_checkoutlist_listView );
        // The hosting activity must implement CountListener, or this cast throws
        // ClassCastException.
        adapter = new ItemAdapter( (CountListener) context );
        listView.setAdapter( adapter );
        listView.setOnItemLongClickListener( this );
        emptyStateView = rootView.findViewById( R.id.fragment_checkoutlist_notoffsite );
        emptyStateText = rootView.findViewById( R.id.fragment_checkoutlist_textView );

        emptyStateButton = rootView.findViewById( R.id.fragment_checkoutlist_button );

        // adjust the text if user checking books in
        if( AppSession.getInstance().itemReturn )
        {
            emptyStateText.setText( R.string.checkin_notoffsite_message );
        }

        // tint the images to the icons
        int color = context.getResources().getColor( R.color.primary );

        // Return mode points the arrow left and checkout mode points it right; both icons are
        // tinted with SRC_IN, which keeps their shapes and replaces their colors with the primary
        // color.
        Drawable icon = context.getResources().getDrawable( AppSession.getInstance().itemReturn ? R.drawable.chevron_left : R.drawable.chevron_right );

        icon.setColorFilter( new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN ) );

        statusIcon = rootView.findViewById( R.id.scanner_arrow_status );
        statusIcon.setImageDrawable( icon );

        icon = context.getResources().getDrawable( AppSession.getInstance().itemReturn ? R.drawable.return_modest : R.drawable.checkout_modest );

        icon.setColorFilter( new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN ) );

        ( (ImageView) rootView.findViewById( R.id.scanner_arrow ) ).setImageDrawable( icon );

        // progress overlay
        progressOverlay = rootView.findViewById( R.id.fragment_checkoutlist_progressbar );
        loadingOverlay = rootView.findViewById( R.id.fragment_checkoutlist_progressmessage );

        // hide reminder banner to start
        reminderBanner = rootView.findViewById( R.id.reminder_banner );
        // INVISIBLE rather than GONE keeps the banner in the layout, so its height is measured
        // when updateViews animates it in.
        reminderBanner.setVisibility( View.INVISIBLE );

        // show the 'reactivate card' reminder row
        showReminderRow = AppSession.getInstance().supportsCheckIn && AppSession.getInstance().canCheckin && !AppSession.getInstance().itemReturn;

        // runs after the size of the view is set
        rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removes itself so this runs once, after the first layout, when heights such as
                // the banner's are known.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                // Until this is set, updateViews leaves the list area alone in the permitted
                // branch.
                viewReady = true;

                // until the size is set the dynamic types don't work
                updateViews();
            }
        } );

        // book warning alert
        warningContainer = rootView.findViewById( R.id.warning_container );
        warningText = rootView.findViewById( R.id.warning_textView );

        // get the warning text with the items already out
        String result = AppSession.getInstance().getText( AppSession.getInstance().itemReturn ? "return_warning" : "checkout_warning" );

        // A missing or empty warning text removes the whole warning container from the layout.
        if( result != null && !result.isEmpty() )
        {
            warningText.setText( result );
        }
        else
        {
            warningContainer.setVisibility( View.GONE );
        }

        // set to refresh the list
        if( handler == null )
        {
            // handler outlives view recreation, so polling starts only the first time a view is
            // created; after that the PollListener calls control it.
            handler = new Handler();

            // start the refresh
            resumePolling();
        }

        return rootView;
    }

    // hide the floating action button
    private void hideFab()
    {
        addButton.hide();
        rootView.findViewById( R.id.codeFab_label ).setVisibility( View.GONE );
    }

    // start the timer for the server refresh
    private void scheduleRefresh()
    {
        // Does nothing once pausePolling has cleared refreshTask. removeCallbacks keeps at most
        // one refresh pending. refreshInterval is in seconds, so a value of 30 gives a 30000 ms
        // delay.
        if( refreshTask != null && handler != null )
        {
            handler.removeCallbacks( refreshTask );
            // schedule the next update
            handler.postDelayed( refreshTask, AppSession.getInstance().refreshInterval * 1000 );
        }
    }

    // update the main view, since we may or may not have the floating button
    public void updateViews()
    {
        // are we offsite?
        if( AppSession.getInstance().isOffsite() )
        {
            // not onsite, so show supply
            emptyStateView.setVisibility( View.VISIBLE );
            // Offsite shows the empty state with an explore button in place of the scanning
            // controls.
            statusIcon.setVisibility( View.INVISIBLE );

            hideFab();

            // The text follows the current mode and replaces the one set in onCreateView.
            emptyStateText.setText( AppSession.getInstance().itemReturn ? R.string.checkin_notoffsite_message : R.string.checkout_notoffsite_message );
            emptyStateButton.setText( R.string.button_explore_supply );
        }

        // do we have permission to check in/out items?
        else if( (AppSession.getInstance().itemReturn ? AppSession.getInstance().canCheckin : AppSession.getInstance().canCheckout) )
        {
            // can start checking in/out the books
            emptyStateView.setVisibility( View.GONE );

            // don't try to do anything until we are ready to do it
            if( !busy && viewReady )
            {
                // show the arrow, as long as nothing has been scanned yet
                if( statusIcon != null )
                {
                    // The arrow prompts for the first scan and disappears once any item is in the
                    // session.
                    statusIcon.setVisibility( ( AppSession.getInstance().sessionItems.count() > 0 ) ? View.GONE : View.VISIBLE );
                }

                // show 'Reactivate card' reminder
                int above = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.PENDING );
                int below = AppSession.getInstance().sessionItems.countFor( LibraryItem.Disposition.CHECKED_OUT );

                // Read from the laid-out banner; before the first layout it would be 0, which is
                // why viewReady gates this block.
                final float height = reminderBanner.getHeight();

                // The banner shows only when every item is checked out and none is pending; any
                // pending item hides it.
                if( above == 0 && below > 0 )
                {
                    // if its not visible, show it
                    if( reminderBanner.getVisibility() != View.VISIBLE )
                    {
                        // animation
                        Animation animation = new TranslateAnimation( 0, 0, -height, 0 );

                        // Drops from one banner height above into place with a bounce over 1000 ms
                        // after a 500 ms delay; visibility is set right after starting, so the
                        // view is drawn while it moves.
                        animation.setInterpolator( context, android.R.anim.bounce_interpolator );
                        animation.setDuration( 1000 );
                        animation.setStartOffset( 500 );

                        reminderBanner.startAnimation( animation );
                        reminderBanner.setVisibility( View.VISIBLE );
                    }

                    // wait a moment before moving the list down
                    new Handler().postDelayed( new Runnable()
                    {
                        // Runs 400 ms later on a new Handler; the topMargin check skips the slide
                        // when the list is already pushed down, so repeated updates do not stack
                        // margins.
                        @Override
                        public void run()
                        {
                            // if its not yet moved over, do it
                            if( ( (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams() ).topMargin == 0 )
                            {
                                // animate pulling our views down
                                ValueAnimator animator = ValueAnimator.ofInt( 0, (int) height );

                                animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
                                {
                                    @Override
                                    public void onAnimationUpdate( ValueAnimator a )
                                    {
                                        // set position
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                        // Animates the refresh layout's top margin from 0 to the
                                        // banner height over 200 ms, moving the list below the
                                        // banner; for example, a 120-pixel banner ends at a
                                        // topMargin of 120.
                                        layoutParams.topMargin = (int) a.getAnimatedValue();
                                        refreshLayout.setLayoutParams( layoutParams );
                                    }
                                } );

                                // set the duration
                                animator.setDuration( 200 );

                                // go
                                animator.start();
                            }
                        }
                    }, 400 );
                }
                else
                {
                    // if its visible, hide it
                    if( reminderBanner.getVisibility() == View.VISIBLE )
                    {
                        // animation
                        Animation animation = new TranslateAnimation( 0, 0, 0, -height );

                        // Hiding slides the banner up by its own height in 200 ms, without the
                        // bounce.
                        animation.setDuration( 200 );

                        reminderBanner.startAnimation( animation );
                        reminderBanner.setVisibility( View.INVISIBLE );
                    }

                    // how far over are we?
                    int current = ( (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams() ).topMargin;

                    // if its over, move back
                    if( current > 0 )
                    {
                        // animate pulling the views back up
                        ValueAnimator animator = ValueAnimator.ofInt( current, 0 );

                        // Reverses the margin from its current value back to 0, so the list moves
                        // back up into the space the banner used.
                        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
                        {
                            @Override
                            public void onAnimationUpdate( ValueAnimator a )
                            {
                                // set position
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                layoutParams.topMargin = (int) a.getAnimatedValue();
                                refreshLayout.setLayoutParams( layoutParams );
                            }
                        } );

                        // set the duration
                        animator.setDuration( 200 );

                        // go
                        animator.start();
                    }
                }
            }
        }
        else
        {
            // are not able to check out
            emptyStateView.setVisibility( View.VISIBLE );
            // Neither offsite nor permitted: scanning is disabled and the reason is shown.
            statusIcon.setVisibility( View.INVISIBLE );

            hideFab();

            // show error message and/or notified to renew
            String result = getResources().getString( R.string.checkout_notallowed_message );

            // customizable message with ID
            if( AppSession.getInstance().message != null && !AppSession.getInstance().message.isEmpty() )
            {
                // Example: a session message of "card expired" appends ": card expired" to the
                // built-in text.
                result += ": " + AppSession.getInstance().message;
            }

            emptyStateText.setText( result );
            // The button text follows the state, so the same button serves both the offsite and
            // not-allowed screens.
            emptyStateButton.setText( R.string.button_show_member_services );
        }
    }

    // start the timed refresh of the session
    @Override
    public void resumePolling()
    {
        // watch for status changes
        AppSession.getInstance().sessionListener = this;

        // A new Runnable replaces any earlier one; the identity checks inside make an older
        // Runnable, or its pending fetch callback, return without rescheduling.
        refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                // is this our task?
                if( this != refreshTask )
                {
                    return;
                }

                final Runnable self = this;

                // refresh it
                AppSession.getInstance().fetchSessionTimestamp( new ResultCallback()
                {
                    @Override
                    public void onResult( boolean success, String result )
                    {
                        // if destroyed fragment, no-op
                        if( destroyed )
                        {
                            return;
                        }

                        // if not the correct one, do nothing
                        if( self != refreshTask )
                        {
                            return;
                        }

                        // The next tick is timed only after the fetch answers, success or not, so
                        // one fetch finishes before the next is scheduled.
                        scheduleRefresh();
                    }
                } );
            }
        };

        // schedule the next update
        scheduleRefresh();
    }

    // stop the timed refresh of the session
    @Override
    public void pausePolling()
    {
        // Stops session change notifications from reaching this fragment.
        AppSession.getInstance().sessionListener = null;

        // make sure that our refresh watch is stopped
        if( handler != null )
        {
            handler.removeCallbacks( refreshTask );
        }

        // Clearing the token makes scheduleRefresh a no-op and keeps any fetch still in flight
        // from rescheduling.
        refreshTask = null;
    }

    // callback from the app session for when the session has changed
    @Override
    public void onComplete()
    {
        // Guards calls made before onCreateView has built the adapter.
        if( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }

    // a pull update has been done: so update it all
    @Override
    public void onRefresh()
    {
        // show spinner
        showProgress( false );

        // Pull-to-refresh reloads patron info; amountOwing is not used here.
        AppSession.getInstance().fetchPatronInfo( new ScoredResultCallback()
        {
            @Override
            public void onResult( boolean success, String message, double amountOwing )
            {
                // if destroyed fragment, no-op
                if( destroyed )
                {
                    return;
                }

                // finished fetching
                hideProgress();

                // Stops the pull-to-refresh indicator, which is reset on both success and failure.
                refreshLayout.setRefreshing( false );

                // show message if needed
                if( !success )
                {
                    showErrorDialog( message );
                }
                else
                {
                    onComplete();
                }
            }
        } );
    }

    @Override
    public void onDestroy()
    {
        // The flag is set after the superclass call, and callbacks still pending check it before
        // touching views.
        super.onDestroy();

        // to stop callbacks
        destroyed = true;
    }

    // show list of printers available for the customer to pick from to print
    public void promptReceipts()
    {
        // Ends the session after an optional printer choice, and every path out of it reaches
        // submitCheckout.
        final List<String> printers = AppSession.getInstance().getPrinters();

        // any printers?
        boolean dontPrint = prefs.getBoolean( "dontPrintReceipts", false );

        // The dialog appears only when printers exist and the user has not chosen never to print;
        // otherwise the session ends without printing.
        if( printers.size() > 0 && !dontPrint )
        {
            // ask to choose printers
            AlertDialog.Builder printDialogBuilder = new AlertDialog.Builder( context );
            printDialogBuilder.setTitle( getString( R.string.text_printmessage_title ) );

            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            View printView = inflater.inflate( R.layout.dialog_print, null );

            TextView textView = printView.findViewById( R.id.print_textView );

            String message = "";

            // did we get an email address?
            String email = AppSession.getInstance().getEmailForReceipt();

            if( email != null )
            {
                // When an email address is known, its notice comes first, followed by a blank
                // line.
                message += getString( R.string.text_emailmessage_body, email );
                message += "\n\n";
            }

            // rest of general text
            message += getString( R.string.receipt_printmessage_body );

            final ListView printerListView = printView.findViewById( R.id.fragment_checkoutlist_listView );
            printerListView.setVisibility( View.VISIBLE );

            // establish all the printer names
            List<String> titles = new ArrayList<String>();

            for( int i = 0; i < printers.size(); ++i )
            {
                // Titles are built in the same order as printers, so a list position indexes
                // printers directly.
                titles.add( getString( R.string.text_printer_name, AppSession.getInstance().getPrinterName( printers.get( i ) ) ) );
            }

            // hook the list view to it
            printerListView.setAdapter( new ArrayAdapter( context, android.R.layout.simple_list_item_single_choice, titles ) );
            // The first printer is pre-selected to match the initial 0 in printerIndex.
            printerListView.setItemChecked( 0, true );

            // One-element array so the click listener can change the choice, since anonymous
            // classes can only capture effectively final locals.
            final int[] printerIndex =
                    {
                            0
                    };

            printerListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    // keep track of the choice
                    printerIndex[0] = position;
                }
            } );

            printDialogBuilder.setView( printView );
            textView.setText( message );

            printDialogBuilder.setPositiveButton( R.string.button_print_receipt, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();

                    // submit with selected printer
                    submitCheckout( printers.get( printerIndex[0] ) );
                }
            } );

            printDialogBuilder.setNegativeButton( R.string.button_dontprint_ever, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // save our choice
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored preference makes later calls to promptReceipts skip this dialog.
                    editor.putBoolean( "dontPrintReceipts", true );
                    editor.apply();

                    dialog.dismiss();

                    // submit no printer
                    submitCheckout( null );
                }
            } );

            // The neutral choice skips printing this once and leaves the preference unchanged.
            printDialogBuilder.setNeutralButton( R.string.button_dont_print_receipt, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    dialog.dismiss();

                    // submit no printer
                    submitCheckout( null );
                }
            } );

            printDialogBuilder.show();
        }
        else
        {
            // submit with no printing
            submitCheckout( null );
        }
    }

    // have an alert dialog that says that the item must be 'reactivated' or it will not be checked back in
    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id )
    {
        // Responds only for the session list.
        if( parent == listView )
        {
            final LibraryItem item = (LibraryItem) adapter.getItem( position );

            // Header and reminder rows give null from getItem and are ignored, as are checked-out
            // items, return mode, and sessions where the reminder row is off.
            if( item == null || item.disposition != LibraryItem.Disposition.PENDING || !showReminderRow || AppSession.getInstance().itemReturn )
            {
                return false;
            }

            AlertDialog.Builder checkinDialogBuilder = new AlertDialog.Builder( getActivity() );

            checkinDialogBuilder.setTitle( getString( R.string.title_reactivation_reminder ) );

            checkinDialogBuilder.setMessage( item.title );

            checkinDialogBuilder.setNeutralButton( R.string.button_later, null );
            checkinDialogBuilder.setPositiveButton( R.string.button_reactivate, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    // spin
                    showProgress( true );

                    // Checks the item in by its code; on success the list is refreshed from the
                    // session, and on failure the server message is shown.
                    AppSession.getInstance().checkInItem( item.code, new ResultCallback()
                    {
                        @Override
                        public void onResult( boolean success, String message )
                        {
                            // if destroyed fragment, no-op
                            if( destroyed )
                            {
                                return;
                            }

                            // remove scanning spin
                            hideProgress();

                            if( success )
                            {
                                onComplete();
                            }
                            else
                            {
                                showErrorDialog( message );
                            }
                        }
                    } );
                }
            } );

            checkinDialogBuilder.create().show();
        }

        // Returns false in every case, so the long press is never marked as consumed.
        return false;
    }
}
