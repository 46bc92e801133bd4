/*
 * Extends ListView so that dragging down at the top reveals a header and dragging up at the bottom
 * reveals a footer. Each edge is hidden by a negative margin equal to its measured height, and
 * releasing a fully revealed edge starts a refresh that calls OnRefreshListener. onTouchEvent
 * decides which edge the gesture drives, and the move handlers shift that edge's margin with
 * resistance while switching state between PULL_TO_REFRESH/PUSH_TO_REFRESH and RELEASE_TO_REFRESH.
 * The touch-up handlers then either collapse the edge or pin it open in REFRESHING. Gestures are
 * swallowed until the caller invokes onRefreshComplete, and edge heights come from one-shot layout
 * listeners, so hide margins are 0 until those fire.
 */
package bn.com.bruneiweather.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bn.com.bruneiweather.android.R;

public class PullToRefreshListView extends ListView {

    /**
     * Downward header drag distance is divided by this, so a 12 px finger move shifts the header
     * margin by 10 px.
     */
    private static final float PUSH_RESISTANCE = 1.2f;
    /**
     * Upper bound factor: a new margin is applied only while below measured height × 0.001; for an
     * 80 px edge that is 0.08, so the margin can reach 0 but not go past it.
     */
    private static final float PUSH_MAX_LENGTH = 0.001f;
    private static final float PULL_RESISTANCE = 1.2f;
    private static final float PULL_MAX_LENGTH = 0.001f;

    private State state = State.IDLE;
    /**
     * The default AnimationModel enables both the header and the footer.
     */
    private Model model = Model.AnimationModel;

    /**
     * Cleared by item clicks; onScrollChanged then collapses each edge once on the next scroll and
     * sets the flag again.
     */
    private boolean hasResetHeader;
    private boolean hasResetFooter;
    /**
     * Which edge the current gesture drives; the code sets at most one of the pair, and they steer
     * ACTION_MOVE and ACTION_UP.
     */
    private boolean isHeaderMoving;
    private boolean isFooterMoving;
    /**
     * Reference Y for the gesture; previousHeaderY and previousFooterY hold per-edge references so
     * each move applies only the distance since the previous event.
     */
    private float previousY;
    private float previousHeaderY;
    private float previousFooterY;
    /**
     * Current header top margin and footer bottom margin: -measured height means hidden, 0 means
     * fully shown.
     */
    private int headerPadding;
    private int footerPadding;

    private ProgressBar headerSpinner;
    private TextView headerText;
    private RelativeLayout header;

    private ProgressBar footerSpinner;
    private RelativeLayout footer;

    private LinearLayout headerContainer;
    private LinearLayout footerContainer;
    /**
     * Set once by the layout listeners; 0 until then.
     */
    private int measuredHeaderHeight;
    private int measuredFooterHeight;
    /**
     * The caller's listener; the list itself holds PTROnItemClickListener, which forwards to this
     * one.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private OnRefreshListener onRefreshListener;

    public PullToRefreshListView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Does not pass the listener to ListView; it is only stored so PTROnItemClickListener can
     * clear the edge flags before forwarding.
     */
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Must be called when the refresh work ends, since onTouchEvent ignores gestures while
     * REFRESHING. Returns to IDLE and hides both edges and both spinners.
     */
    public void onRefreshComplete() {
        setState(State.IDLE);
        bounceBackWithoutFooter();
        bounceBackWithoutHeader();
    }

    /**
     * Builds both containers and attaches them as list header and footer; they start INVISIBLE and
     * are shown only when a drag begins on their edge.
     */
    private void init() {
        setVerticalFadingEdgeEnabled(false);

        //headerContainer
        headerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.ctrl_simple_pull_to_refresh_header, null);
        header = (RelativeLayout) headerContainer.findViewById(R.id.simple_header);
        footerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.ctrl_simple_pull_to_refresh_footer, null);
        footer = (RelativeLayout) footerContainer.findViewById(R.id.simple_footer);

        headerSpinner = (ProgressBar) header.findViewById(R.id.simple_header_spinner);
        headerText = (TextView) header.findViewById(R.id.simple_header_text);
        footerSpinner = (ProgressBar) footer.findViewById(R.id.simple_footer_spinner);

        addHeaderView(headerContainer);
        addFooterView(footerContainer);

        headerContainer.setVisibility(View.INVISIBLE);
        footerContainer.setVisibility(View.INVISIBLE);

        setState(State.IDLE);

        // Heights are unknown before the first layout pass, so listeners read them then.
        ViewTreeObserver vtoHeader = header.getViewTreeObserver();
        vtoHeader.addOnGlobalLayoutListener(new PTROnHeaderGlobalLayoutListener());

        ViewTreeObserver vtoFooter = footer.getViewTreeObserver();
        vtoFooter.addOnGlobalLayoutListener(new PTROnFooterGlobalLayoutListener());

        // Installed on the superclass because the overridden setter only stores the caller's
        // listener.
        super.setOnItemClickListener(new PTROnItemClickListener());
    }

    /**
     * Starts a header refresh without a gesture: forcing RELEASE_TO_REFRESH makes
     * handleHeaderTouchUp enter REFRESHING, pin the header at margin 0, show its spinner and call
     * onPullToRefresh. The event argument is never read, so null works.
     */
    public void autoHeaderRefresh()
    {
        headerContainer.setVisibility(View.VISIBLE);
        setState(State.RELEASE_TO_REFRESH);
        handleHeaderTouchUp(null);
    }

    /**
     * Shows "last updated" with the given time in the header; null (never refreshed) shows
     * nothing. The text is cleared rather than hidden so the measured header height stays valid.
     */
    public void setHeaderRefreshTime(String time) {
        if (time == null) {
            headerText.setText("");
        } else {
            headerText.setText(getContext().getString(R.string.pull_to_refresh_last_updated, time));
        }
    }

    /**
     * Hides or reveals the header by its top margin inside the LinearLayout container, caching the
     * value in headerPadding for the next move step.
     */
    private void setHeaderPadding(int padding) {

        headerPadding = padding;

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        mlp.setMargins(0, padding, 0, 0);
        header.setLayoutParams(mlp);
    }

    /**
     * Same as setHeaderPadding, but on the footer's bottom margin.
     */
    private void setFooterPadding(int padding) {

        footerPadding = padding;

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) footer.getLayoutParams();
        mlp.setMargins(0, 0, 0, padding);
        footer.setLayoutParams(mlp);
    }

    /**
     * NoAnimationModel hands every event to ListView unchanged. While REFRESHING nothing reaches
     * ListView and true is returned, so the list neither scrolls nor starts another refresh.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = true;

        if (model == Model.NoAnimationModel) {
            retValue = super.onTouchEvent(event);
        } else if (state != State.REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new gesture clears both edge flags and returns to IDLE.
                    setState(State.IDLE);
                    isHeaderMoving = false;
                    isFooterMoving = false;
                    previousY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    if (isHeaderMoving) {
                        isFooterMoving = false;
                        bounceBackWithoutFooter();
                        handleHeaderTouchUp(event);
                    } else if (isFooterMoving) {
                        isHeaderMoving = false;
                        bounceBackWithoutHeader();
                        handleFooterTouchUp(event);
                    } else {
                        // Neither edge was dragged, so both are forced back to hidden.
                        setFooterPadding(-measuredFooterHeight);
                        setHeaderPadding(-measuredHeaderHeight);
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (state != State.REFRESHING) {
                        float delY = event.getY() - previousY;

                        // Move one pixel in the correct direction
                        if (delY != 0 && !isHeaderMoving && !isFooterMoving) {
                            // On the first move of a gesture previousY is set one pixel behind the
                            // finger. Example: previousY 100 and finger at 130 give previousY 129,
                            // so the header's first step is 1 px, 0.83 after resistance, taking
                            // the margin from -80 to -79.
                            delY = delY > 0 ? 1 : -1;
                            previousY = event.getY() - delY;
                        }

                        // A downward drag opens the header when row 0 (the header container) or
                        // row 1 is first visible. The footer is hidden at once so only one edge is
                        // open.
                        if (delY > 0 && getFirstVisiblePosition() <= 1 && !isHeaderMoving) {
                            if (model == Model.PushOnlyModel) {
                                // In PushOnlyModel the header never opens; the event goes straight
                                // to ListView and the rest of this method is skipped.
                                return super.onTouchEvent(event);
                            }

                            previousHeaderY = previousY;
                            headerContainer.setVisibility(View.VISIBLE);
                            footerContainer.setVisibility(View.INVISIBLE);
                            isHeaderMoving = true;
                            isFooterMoving = false;

                            setFooterPadding(-measuredFooterHeight);
                            setState(State.IDLE);
                        } else if (delY < 0 && getAdapter().getCount() > getHeaderViewsCount() + getFooterViewsCount()
                                && getLastVisiblePosition() >= getAdapter().getCount() - (getHeaderViewsCount() + getFooterViewsCount())
                                && !isFooterMoving) {

                            // Reached on an upward drag when at least one data row exists and the
                            // last data row is visible. With 1 header, 1 footer and 10 items the
                            // count is 12, so row 10 must be on screen. PullOnlyModel then passes
                            // the event to ListView.
                            if (model == Model.PullOnlyModel) {
                                return super.onTouchEvent(event);
                            }

                            previousFooterY = previousY;

                            headerContainer.setVisibility(View.INVISIBLE);
                            footerContainer.setVisibility(View.VISIBLE);
                            isFooterMoving = true;
                            isHeaderMoving = false;

                            setHeaderPadding(-measuredHeaderHeight);
                            setState(State.IDLE);
                        }

                        // Every move, including the one that just opened an edge, updates that
                        // edge's margin.
                        if (isHeaderMoving) {
                            handleHeaderTouchMove(event);
                        } else if (isFooterMoving) {
                            handleFooterTouchMove(event);
                        }
                    } else {
                        return retValue;
                    }
                    break;
                }

                default:
                    break;
            }
            // ListView still receives the event, so normal scrolling continues alongside the edge
            // drag.
            retValue = super.onTouchEvent(event);
        }

        return retValue;
    }

    /**
     * In RELEASE_TO_REFRESH, a release starts a refresh and keeps the header open. A release in
     * REFRESHING also keeps it open, and any other state collapses it.
     */
    private void handleHeaderTouchUp(MotionEvent event) {
        switch (state) {
            case PULL_TO_REFRESH:
            case PUSH_TO_REFRESH:
            case IDLE: {
                bounceBackWithoutHeader();
                break;
            }
            case RELEASE_TO_REFRESH: {
                setState(State.REFRESHING);
                bounceBackWithHeader();
                setHeaderRefreshing();
                break;
            }

            case REFRESHING: {
                bounceBackWithHeader();
                break;
            }
        }
    }

    /**
     * Mirrors handleHeaderTouchUp, except the listener is called before the footer is pinned open.
     */
    private void handleFooterTouchUp(MotionEvent event) {
        switch (state) {
            case PULL_TO_REFRESH:
            case PUSH_TO_REFRESH:
            case IDLE: {
                bounceBackWithoutFooter();
                break;
            }

            case RELEASE_TO_REFRESH: {
                setState(State.REFRESHING);
                setFooterRefreshing();
                bounceBackWithFooter();
                break;
            }

            case REFRESHING: {
                bounceBackWithFooter();
                break;
            }
        }
    }

    private void setHeaderRefreshing() {
        setUiRefreshing(State.PULL_TO_REFRESH);
        onRefreshCallBack(State.PULL_TO_REFRESH);
    }

    private void setFooterRefreshing() {
        setUiRefreshing(State.PUSH_TO_REFRESH);
        onRefreshCallBack(State.PUSH_TO_REFRESH);
    }

    /**
     * Only PULL_TO_REFRESH and PUSH_TO_REFRESH trigger a call, and nothing runs without a
     * listener; the state stays REFRESHING either way.
     */
    private void onRefreshCallBack(State refreshState) {
        if (refreshState == State.PULL_TO_REFRESH) {
            if (onRefreshListener != null) {
                onRefreshListener.onPullToRefresh();
            }
        } else if (refreshState == State.PUSH_TO_REFRESH) {
            if (onRefreshListener != null) {
                onRefreshListener.onPushToRefresh();
            }
        }
    }

    /**
     * Only downward movement is damped, so pushing the header back up follows the finger 1:1. A
     * margin within 5 px of 0 counts as fully revealed and moves state to RELEASE_TO_REFRESH;
     * pulling back below that returns it to PULL_TO_REFRESH.
     */
    private void handleHeaderTouchMove(MotionEvent event) {
        float diff = event.getY() - previousHeaderY;

        if (diff > 0)
            diff = (diff / PULL_RESISTANCE);
        previousHeaderY = event.getY();

        // The int cast truncates toward zero, e.g. -80 + 0.83 becomes -79.
        int newHeaderPadding = (int) (headerPadding + diff);
        if (newHeaderPadding < (measuredHeaderHeight * PULL_MAX_LENGTH)) {
            setHeaderPadding(newHeaderPadding);
        }

        if ((state == State.RELEASE_TO_REFRESH || state == State.IDLE) && headerPadding <= -5) {
            setState(State.PULL_TO_REFRESH);
        } else if ((state == State.PULL_TO_REFRESH || state == State.IDLE) && headerPadding > -5) {
            setState(State.RELEASE_TO_REFRESH);
        }
    }

    /**
     * Mirrors the header with signs reversed. An upward drag gives a negative diff, damped by
     * PUSH_RESISTANCE, and subtracting it grows the bottom margin toward 0. Example: margin -60
     * and a 12 px upward move give diff -10, so the new margin is -50.
     */
    private void handleFooterTouchMove(MotionEvent event) {
        float diff = event.getY() - previousFooterY;

        if (diff < 0)
            diff = (diff / PUSH_RESISTANCE);
        previousFooterY = event.getY();

        int newFooterPadding = (int) (footerPadding - diff);

        if (newFooterPadding < (measuredFooterHeight * PUSH_MAX_LENGTH)) {
            setFooterPadding(newFooterPadding);
        }

        // From IDLE the footer can only enter PUSH_TO_REFRESH. RELEASE_TO_REFRESH is reached only
        // from PUSH_TO_REFRESH, once within 5 px of fully shown.
        if ((state == State.RELEASE_TO_REFRESH || state == State.IDLE) && footerPadding <= -5) {
            setState(State.PUSH_TO_REFRESH);
        } else if (state == State.PUSH_TO_REFRESH && footerPadding > -5) {
            setState(State.RELEASE_TO_REFRESH);
        }
    }

    /**
     * The With variants pin an edge fully open and show its spinner; the Without variants hide the
     * edge and its spinner.
     */
    private void bounceBackWithHeader() {
        bounceBackHeader(0);
        headerSpinner.setVisibility(View.VISIBLE);
    }

    private void bounceBackWithoutHeader() {
        bounceBackHeader(-measuredHeaderHeight);
        headerSpinner.setVisibility(View.INVISIBLE);
    }

    private void bounceBackWithFooter() {
        bounceBackFooter(0);
        footerSpinner.setVisibility(View.VISIBLE);
    }

    private void bounceBackWithoutFooter() {
        bounceBackFooter(-measuredFooterHeight);
        footerSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * The margin changes immediately; no animation runs.
     */
    private void bounceBackHeader(int endPadding) {
        setHeaderPadding(endPadding);
    }

    private void bounceBackFooter(int endPadding) {
        setFooterPadding(endPadding);
    }

    private void setUiRefreshing(State refreshState) {
        if (refreshState == State.PULL_TO_REFRESH) {
            headerSpinner.setVisibility(View.VISIBLE);
        } else if (refreshState == State.PUSH_TO_REFRESH) {
            footerSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes effect on the next touch event: PullOnlyModel never opens the footer and PushOnlyModel
     * never opens the header.
     */
    public void setModel(Model model) {
        this.model = model;
    }

    /**
     * Records the state; entering PULL_TO_REFRESH or PUSH_TO_REFRESH also hides that edge's
     * spinner, while other states only change the field.
     */
    private void setState(State state) {
        this.state = state;
        switch (state) {
            case PULL_TO_REFRESH: {
                headerSpinner.setVisibility(View.INVISIBLE);
                break;
            }

            case PUSH_TO_REFRESH: {
                footerSpinner.setVisibility(View.INVISIBLE);
                break;
            }

            case RELEASE_TO_REFRESH: {
                break;
            }

            case REFRESHING: {
                break;
            }

            case IDLE: {
                break;
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Collapses each edge once after construction or after an item click cleared the flag. It
        // is skipped while refreshing or before the height is known, and the flag is set even when
        // nothing was collapsed.
        if (!hasResetHeader) {
            if (measuredHeaderHeight > 0 && state != State.REFRESHING) {
                setHeaderPadding(-measuredHeaderHeight);
            }

            hasResetHeader = true;
        }

        if (!hasResetFooter) {
            if (measuredFooterHeight > 0 && state != State.REFRESHING) {
                setFooterPadding(-measuredFooterHeight);
            }

            hasResetFooter = true;
        }
    }

    public interface OnRefreshListener {
        public void onPullToRefresh();

        public void onPushToRefresh();
    }

    public enum Model {
        NoAnimationModel,
        AnimationModel,
        PullOnlyModel,
        PushOnlyModel
    }

    /**
     * IDLE means no drag, PULL/PUSH_TO_REFRESH an edge dragged not far enough, RELEASE_TO_REFRESH
     * that lifting now refreshes, and REFRESHING waiting for onRefreshComplete.
     */
    public enum State {
        IDLE,
        PULL_TO_REFRESH,
        PUSH_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING
    }

    /**
     * Reads the laid-out header height, hides the header behind it, and requests layout so the
     * margin applies.
     */
    private class PTROnHeaderGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            int initialHeaderHeight = header.getHeight();

            if (initialHeaderHeight > 0) {
                measuredHeaderHeight = initialHeaderHeight;

                if (measuredHeaderHeight > 0 && state != State.REFRESHING) {
                    setHeaderPadding(-measuredHeaderHeight);
                    requestLayout();
                }
            }

            // Removed after the first callback even if the height was still 0.
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * Same as the header listener, for the footer.
     */
    private class PTROnFooterGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            int initialFooterHeight = footer.getHeight();

            if (initialFooterHeight > 0) {
                measuredFooterHeight = initialFooterHeight;

                if (measuredFooterHeight > 0 && state != State.REFRESHING) {
                    setFooterPadding(-measuredFooterHeight);
                    requestLayout();
                }
            }

            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    private class PTROnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Clearing both flags makes the next scroll collapse any open edge that is not
            // refreshing; the caller's listener then runs.
            hasResetHeader = false;
            hasResetFooter = false;

            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(adapterView, view, position, id);
            }
        }
    }
}
