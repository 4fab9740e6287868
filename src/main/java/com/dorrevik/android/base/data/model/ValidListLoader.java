/*
 * Loads a paged list through a request queue and keeps two parallel lists: every loaded item in
 * arrival order, and the subset that passes isValid with duplicates dropped, which is what
 * getCount and getItem expose. Pages are tracked as offset/uri pairs seeded with the constructor
 * uri at offset 0, and a full last page appends the next page's pair. One request is held in
 * mCurrentRequest, and onDataBack writes each response starting at mCurrentOffset, the offset of
 * the pair last requested. Items far from the last requested position can be nulled by
 * flushUnusedPages and are fetched again by page when getItem reaches them.
 */
package com.dorrevik.android.base.data.model;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dorrevik.android.base.data.Filter;
import com.dorrevik.android.base.data.Request;
import com.dorrevik.android.base.data.RequestQueue;
import com.dorrevik.android.base.data.extra.JsonRequest;
import com.dorrevik.android.base.util.UriUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ValidListLoader<D extends Validable> extends ListLoader<D> {

    private static final String TAG = ValidListLoader.class.getSimpleName();

    /**
     * When true, getItem fetches the last known page once fewer than 5 valid items remain after
     * the requested position.
     */
    private final boolean mAutoLoadNextPage;
    private boolean mMoreAvailable;

    /**
     * Every loaded item by load position; slots may be null after flushUnusedPages.
     */
    protected final List<D> mItems;
    /**
     * Items that passed addValidItem's checks; its size is the count callers see.
     */
    protected final List<D> mValidItems;
    // start position=offset, at the beginning the list is empty, so the offset is 0, and the uri is initial uri
    protected final List<UrlOffsetPair> mUrlOffsetList;

    /**
     * Offset of the page last requested; onDataBack writes the response starting here.
     */
    private int mCurrentOffset;
    /**
     * Last position passed to getItem, and the centre of the window flushUnusedPages keeps.
     */
    private int mLastPositionRequested;
    private int mWindowDistance = 12;

    public ValidListLoader(RequestQueue requestQueue, Uri uri) {
        this(requestQueue, uri, true);
    }

    public ValidListLoader(RequestQueue requestQueue, Uri uri, boolean autoLoadNextPage) {
        this(requestQueue, uri, autoLoadNextPage, null);
    }

    public ValidListLoader(RequestQueue requestQueue, Uri uri, boolean autoLoadNextPage, Set<Filter<D>> filterSet) {
        super(requestQueue, uri);
        mAutoLoadNextPage = autoLoadNextPage;
        mItems = new ArrayList<D>();
        mValidItems = new ArrayList<D>();
        mUrlOffsetList = Collections.synchronizedList(new ArrayList<UrlOffsetPair>());
        mUrlOffsetList.add(new UrlOffsetPair(0, uri.toString()));
        mMoreAvailable = true;
    }

    /**
     * Issues the request for the given page unless the current request already targets it, matched
     * by its url ending with the pair's uri; a request for another page, or any request while in
     * error state, is cancelled and replaced.
     */
    private void requestMoreItemsIfNoRequestExists(UrlOffsetPair uriOffsetPair) {
        if (mCurrentRequest != null) {
            if (!mCurrentRequest.getUrl().endsWith(uriOffsetPair.uri) ||
                    inErrorState()) {

                mCurrentRequest.cancel();
            } else {
                // the same page is already being requested
                return;
            }
        }

        // Set before queueing so onDataBack places this page's items at this offset.
        mCurrentOffset = uriOffsetPair.offset;

        mCurrentRequest = makeRequest(uriOffsetPair.uri);
        putQueue(mCurrentRequest);
    }

    @Override
    public void clearTransientState() {
        // Drops the reference without cancelling, so the next requestMoreItemsIfNoRequestExists
        // queues a fresh request without comparing urls.
        mCurrentRequest = null;
    }

    @Override
    public void flushUnusedPages() {
        // Keeps indices from last position minus window minus 1 up to last position plus window,
        // exclusive: with position 30 and window 12, indices 17 to 41 stay and the rest become
        // null in both lists.
        if (mLastPositionRequested >= 0) {
            for (int i = 0; i < mItems.size(); i++) {
                if (i < mLastPositionRequested - mWindowDistance - 1 || i >= mLastPositionRequested + mWindowDistance) {
                    mItems.set(i, null);
                    if (i < mValidItems.size()) {
                        mValidItems.set(i, null);
                    }
                }
            }
        }

    }

    @Override
    public boolean hasMore() {
        return mMoreAvailable;
    }

    @Override
    public int getCount() {
        return mValidItems.size();
    }

    @Override
    public final D getItem(int position) {

        if (position < 0) {
            throw new IllegalArgumentException(String.format("Can't return an item with a negative index: %d", position));
        }

        mLastPositionRequested = position;

        D item = null;
        if (position < getCount()) {
            item = mValidItems.get(position);

            // With 20 valid items, asking for position 16 leaves 4 after it, so the last known
            // page is requested.
            if (mAutoLoadNextPage && mMoreAvailable && getCount() - position < 5) {
                requestMoreItemsIfNoRequestExists(mUrlOffsetList.get(mUrlOffsetList.size() - 1));
            }

            // the item was flushed, reload the page containing it
            if (item == null) {
                UrlOffsetPair uriOffsetPair = null;
                Iterator<UrlOffsetPair> iter = mUrlOffsetList.iterator();
                // Keeps the last page starting at or before position, the one holding it.
                while (iter.hasNext()) {

                    UrlOffsetPair pair = iter.next();

                    if (pair.offset > position) {
                        break;
                    }
                    uriOffsetPair = pair;
                }
                requestMoreItemsIfNoRequestExists(uriOffsetPair);
            }
        }

        return item;
    }

    @Override
    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    private void addValidItem(D item) {
        // Null, invalid and already-present items (by equals) are skipped, so the valid list can
        // be shorter than mItems.
        if (item != null && item.isValid() && !mValidItems.contains(item)) {
            mValidItems.add(item);
        }
    }

    @Override
    public void onDataBack(List<D> data, Throwable error) {
        Log.d("LatestTopicFrgmnt", "onDataBack");
        if (data != null && error == null) {
            clearErrors();

            int size = data.size();
            // An offset at or past the end means a new page, appended whole; otherwise the
            // response refills a flushed or retried page in place.
            if (mCurrentOffset >= mItems.size()) {
                mItems.addAll(data);

                for (D item : data) {
                    addValidItem(item);
                }

            } else {

                for (int i = 0; i < size; i++) {
                    D item = data.get(i);

                    // set
                    // index source/destination out of array bounds
                    if (mCurrentOffset + i < mItems.size()) {
                        mItems.set(mCurrentOffset + i, item);
                    } else {
                        mItems.add(item);
                    }

                    // set
                    if (mCurrentOffset + i < mValidItems.size()) {
                        // An invalid or already-present item leaves the old slot as it was rather
                        // than shifting later items.
                        if (item.isValid() && !mValidItems.contains(item)) {
                            mValidItems.set(mCurrentOffset + i, item);
                        }
                    } else {
                        addValidItem(item);
                    }

                }
            }

            int sizeOfUri = mUrlOffsetList.size();
            if (sizeOfUri > 0) {
                UrlOffsetPair lastUrlOffsetPair = mUrlOffsetList.get(sizeOfUri - 1);
                int pageSize = getPageSize(lastUrlOffsetPair.uri);

                // Only a response for the last known page decides paging: with page size 20, a
                // first page of 20 items gives 20 - 20 == 0, so more is set and the pair (20, next
                // page) is added; a later page of 15 gives 35 - 15 == 20 and 15 < 20, so NO_MORE
                // is sent. A page size of 0 or less also ends paging.
                if (mItems.size() - size == lastUrlOffsetPair.offset) {
                    mMoreAvailable = pageSize > 0 && size >= pageSize;
                    if (mMoreAvailable) {
                        Uri nextPageUri = getNextPageUri(Uri.parse(lastUrlOffsetPair.uri));
                        mUrlOffsetList.add(new UrlOffsetPair(mItems.size(), nextPageUri.toString()));
                    } else {
                        notifyStatusChanged(StatusChangedListener.Status.NO_MORE);
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        // The offset list goes back to the seed uri, so a later load pages again from index 0.
        while (mUrlOffsetList.size() > 1) {
            mUrlOffsetList.remove(mUrlOffsetList.size() - 1);
        }
        mMoreAvailable = true;
        mItems.clear();
        mValidItems.clear();
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }
        mCurrentRequest = null;
        notifyDataChanged();

    }

    @Override
    public void startLoadItems() {
        // Only starts from the seed page when nothing valid is loaded yet; later pages come
        // through getItem or startLoadNextPage.
        if (mMoreAvailable && getCount() == 0) {
            clearErrors();
            requestMoreItemsIfNoRequestExists(mUrlOffsetList.get(0));
        }

    }

    @Override
    public boolean isErrorState() {
        return inErrorState();
    }

    @Override
    public void retryLoadItems() {
        if (isErrorState()) {
            clearTransientState();

            UrlOffsetPair urlOffsetPair = null;
            // Finds the pair whose offset equals mCurrentOffset, the page that failed; when
            // mCurrentOffset is -1, the last known page is retried.
            if (mCurrentOffset != -1) {
                Iterator<UrlOffsetPair> iter = mUrlOffsetList.iterator();
                do {
                    urlOffsetPair = iter.next();
                } while (mCurrentOffset != urlOffsetPair.offset);
            }

            // retry
            if (urlOffsetPair == null) {
                urlOffsetPair = mUrlOffsetList.get(mUrlOffsetList.size() - 1);
            }
            requestMoreItemsIfNoRequestExists(urlOffsetPair);
        }
    }

    @Override
    public void refresh() {
        reset();
        startLoadItems();
    }

    @Override
    public void onDestory() {
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }
        mItems.clear();
        mValidItems.clear();
        // Unlike reset, this also removes the seed pair, leaving no page to request.
        mUrlOffsetList.clear();
        super.onDestory();
    }

    @Override
    public void setWindowDistance(int window) {
        mWindowDistance = window;
    }

    @Override
    public Uri getNextPageUri(Uri uri) {
        // Uses UriUtils to read the uri's page number and write it back one higher.
        return UriUtils.setPageNo(uri, UriUtils.getPageNo(uri) + 1);
    }

    @Override
    public int getPageSize(String uri) {
        return UriUtils.getPageSize(Uri.parse(uri));
    }

    @Override
    public Request<List<D>, byte[]> makeRequest(String url) {
        return new JsonRequest<>(Uri.parse(url), this);
    }

    @Override
    public Request<List<D>, byte[]> makeRequest() {
        return new JsonRequest<>(mUri, this);
    }

    @Override
    public boolean getAutoLoadNextPage() {
        return mAutoLoadNextPage;
    }

    @Override
    public final String getUriByPosition(int position) {
        // Returns null for a negative position.
        if (mUrlOffsetList == null || position < 0) {
            return null;
        }
        String result = null;
        UrlOffsetPair current;
        UrlOffsetPair next;
        int length = mUrlOffsetList.size();
        // Finds the page whose offset range holds position, and the last pair covers every
        // position past its offset: with pairs at 0, 20 and 40, position 25 maps to the second uri
        // and 100 to the third; an empty list gives null.
        for (int i = 0; i < length; i++) {
            current = mUrlOffsetList.get(i);
            // ArrayIndexOutOfBound
            next = (i + 1) >= length ? null : mUrlOffsetList.get(i + 1);
            // next == null: the last page
            if (next == null) {
                result = current.uri;
                break;
            }
            // current offset <= position < next offset
            else if (position >= current.offset && position < next.offset) {
                result = current.uri;
                break;
            }
        }
        return result;
    }

    @Override
    public String getUriOffsetString() {
        return mUrlOffsetList.toString();
    }

    @Override
    public void saveState(Bundle savedData) {
        // Only a marker is stored; no items or page pairs are saved.
        savedData.putString("state", "ok");
    }

    @Override
    protected List<D> doFilter(List<D> data) {
        // shouldDiscardAtFilters always returns false, so this returns a new list holding every
        // element of data.
        List<D> result = new ArrayList<D>();
        for (D d : data) {
            if (!shouldDiscardAtFilters(d)) {
                result.add(d);
            }
        }
        return result;
    }

    @Override
    public void sort(Comparator comparator) {
        // Both lists are sorted with the same comparator; the page offsets in mUrlOffsetList are
        // left as they were.
        Collections.sort(mItems, comparator);
        Collections.sort(mValidItems, comparator);
        notifyDataChanged();
    }

    @Override
    public boolean hasFilters() {
        return false;
    }

    @Override
    public boolean addFilter(Filter filter) {
        return false;
    }

    @Override
    public boolean removeFilter(Filter filter) {
        return false;
    }

    @Override
    public void filter(List<Filter> filters) {
    }

    private boolean shouldDiscardAtFilters(D d) {
        return false;
    }

    @Override
    public void startLoadNextPage() {
        if (mMoreAvailable) {
            requestMoreItemsIfNoRequestExists(mUrlOffsetList.get(mUrlOffsetList.size() - 1));
        }
    }

}
