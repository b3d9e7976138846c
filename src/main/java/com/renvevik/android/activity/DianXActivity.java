/*
 * Shows a book as a pager of page fragments. loadBook gets the structure, and showBook sets the
 * orientation and the adapter. Page fragments call back through getCurrentFragment, jumpToPage and
 * requestPermissionFor. Error code 10 from the server starts a token refresh through TokenHelper.
 * A successful refresh, or a login finished in LoginActivity, comes back to onTokenRetry and loads
 * the book again. Subclasses override loadBook and onPageSelected, and must set BOOK_FOLDER_BASE
 * before showBook builds the adapter.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.Gson;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.adapter.BookDianXPageFragmentAdapter;
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.entry.VoiceBookBase;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.ResponseDecoder;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * 课本点读界面: 在线打开互动课本(book_id, online), 按页翻看. OnlineVoiceActivity和BookActivity在此之上
 * 各自加载书本.
 */
@ContentView(R.layout.activity_book)
public class DianXActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TokenHelper.TokenListener {
    /**
     * Marks book reloads, so onTokenRetry reloads only for this code and not for other requests.
     */
    private static final int TOKEN_REQUEST_CODE = 12;
    public List<DianXPage> pages;
    /**
     * The page images and voices are this base plus the page's file names.
     */
    public String BOOK_FOLDER_BASE = "";
    public boolean horizontal;
    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;
    private BookDianXPageFragmentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Token refresh results arrive through the TokenListener methods below.
        mHelper.setOnTokenListener(this);
        // OnlineVoiceActivity loads its book itself, through its own loadBookStructure.
        if (!(this instanceof OnlineVoiceActivity)) {
            loadBook();
        }
    }

    /**
     * Loads the book's structure (the VoiceBookBase shape) from the server and shows it.
     */
    protected void loadBook() {
        RequestParams params = new RequestParams(ApiPaths.websiteBaseUrl + ApiPaths.loadSchoolBookStructPath);
        // A missing book_id sends "0".
        params.addBodyParameter("bookid", "" + getIntent().getIntExtra("book_id", 0));
        // The same session cookie as the login request, so the server treats both as one session.
        params.addHeader("Cookie", ApiPaths.sessionIdCookieName + "=" + AppContext.sessionId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // ResponseDecoder turns the raw text into JSON before Gson reads it.
                VoiceBookBase book = new Gson().fromJson(ResponseDecoder.decode(result), VoiceBookBase.class);
                if (book.getErrorCode() == 0) {
                    BOOK_FOLDER_BASE = book.getBOOK_FOLDER_BASE();
                    showBook(book);
                } else if (book.getErrorCode() == 10) {
                    mHelper.refreshToken(TOKEN_REQUEST_CODE, DianXActivity.this);
                } else {
                    // Every other non-zero code shows the failure toast.
                    onLoadFailed(0);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                onLoadFailed(0);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Pages through the book; landscape when HORIZONAL is 1.
     */
    protected void showBook(VoiceBookBase book) {
        pages = book.getPAGES();
        horizontal = book.getHORIZONAL() == 1;
        // Only landscape is ever requested; a vertical book keeps the default orientation.
        if (horizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        adapter = new BookDianXPageFragmentAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        // Page changes reach onPageSelected, which subclasses override.
        viewPager.addOnPageChangeListener(this);
    }

    @Event(R.id.back)
    private void onBackClick(View view) {
        finish();
    }

    public String getBookName() {
        return "";
    }

    /**
     * Whole-page reading belongs to the voice reader; a plain book has none.
     */
    public void toggleWholeMode() {
    }

    public void jumpToPage(int position) {
        viewPager.setCurrentItem(position);
    }

    public BookDianXPageDrawFragment getCurrentFragment() {
        // Null until showBook has built the adapter; after that, the fragment at the pager's
        // current position.
        return adapter == null ? null
                : (BookDianXPageDrawFragment) adapter.getFragments().get(viewPager.getCurrentItem());
    }

    public void onDialogDismissed() {
    }

    /**
     * The result goes to the current page, which asked for it.
     */
    public void requestPermissionFor(ArrayList<String> permissions, final int position) {
        // The result is handed to whichever page is current when the answer arrives, together with
        // the position passed in.
        requestPermission(permissions, true, new PermissionCallback() {
            @Override
            public void onGranted() {
                getCurrentFragment().onPermissionGranted(position);
            }

            @Override
            public void onDenied() {
                getCurrentFragment().onPermissionDenied();
            }
        });
    }

    /**
     * LoginActivity, opened by TokenHelper: a login loads the book again, a close ends the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both LoginActivity results carry an Intent, so a null one is ignored.
        if (data == null) return;
        if (resultCode == LoginActivity.RESULT_CLOSE) {
            finish();
        } else if (resultCode == LoginActivity.RESULT_LOGIN) {
            // The request code is the one used to open the login, so only TOKEN_REQUEST_CODE
            // reloads.
            onTokenRetry(requestCode);
        }
    }

    public void onTokenRetry(int tokenCode) {
        if (tokenCode == TOKEN_REQUEST_CODE) {
            loadBook();
        }
    }

    /**
     * The code is not read; every failure shows the same toast.
     */
    public void onLoadFailed(int tokenCode) {
        showToast("书本加载失败");
    }

    @Override
    public void onTokenSuccess(int type) {
        // Handled like a login: onTokenRetry matches the type against TOKEN_REQUEST_CODE.
        onTokenRetry(type);
    }

    @Override
    public void onTokenFailed() {
        // A failed refresh ends like a failed load.
        onLoadFailed(0);
    }

    @Override
    public void onTokenInvalid(int type) {
        // An invalid token shows the same failure toast.
        onLoadFailed(type);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
