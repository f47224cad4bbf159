/*
 * Stand-in for com.lee.pullrefresh.ui.PullToRefreshBase of the "PullToRefresh" library by Li Hong, which no Maven
 * registry serves. Only what the app calls: a vertical box holding the refreshable view, the pull/scroll-load switches,
 * the refresh listener and the end of a load. No header or footer animation: a drag of a fifth of the box's height at
 * the top (pull refresh on) or at the end (pull load on) asks the listener for a refresh or the next page.
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {

        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    private OnRefreshListener<T> mRefreshListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    private boolean mHasMoreData = true;
    private boolean mPullLoading = false;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    public boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
    }

    public boolean hasMoreData() {
        return mHasMoreData;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    /**
     * 加载更多结束，可再次加载
     */
    public void onPullUpRefreshComplete() {
        mPullLoading = false;
    }

    /**
     * 开始加载下一页：加载结束（onPullUpRefreshComplete）前只通知一次
     */
    protected void startLoading() {
        if (!mPullLoading && mRefreshListener != null) {
            mPullLoading = true;
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float distance = ev.getY() - mDownY;
            if (mPullRefreshEnabled && distance > getHeight() / 5f && isReadyForPullDown() && mRefreshListener != null) {
                mRefreshListener.onPullDownToRefresh(this);
            } else if (mPullLoadEnabled && -distance > getHeight() / 5f && mHasMoreData && isReadyForPullUp()) {
                startLoading();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
