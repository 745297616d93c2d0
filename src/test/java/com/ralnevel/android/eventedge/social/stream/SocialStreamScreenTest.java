/*
 * Drives the social stream as a logged-in user: listing, favoriting and opening posts, the
 * favorites page, composing, sharing through LinkedIn, search and reporting. Rows are found with
 * row, which walks the view tree, asks each shown ListView's adapter for new row views, matches on
 * the end of txtDetail and tags the row with its position for later item clicks. Several tests
 * clear the static SocailStreamActivity.needToRefreshFavoriteList before an action and poll until
 * the app sets it, using it as the signal that the action finished. Activities started by clicks
 * are built from the captured intents.
 */
package com.ralnevel.android.eventedge.social.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.LinkedinDialog;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;
import com.ralnevel.android.ui.CustomSearchView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import java.util.concurrent.Callable;

import server.EventServer;

/** The social stream as Ana (profile 1) against the stub server's posts. */
@RunWith(HttpClientRunner.class)
public class SocialStreamScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /** A row of a shown list whose text view txtDetail ends with the text (the list's adapter makes it). */
    private static View row(View root, String text) {
        // Only lists that are shown and have an adapter are searched; each row is built anew
        // through getView, so it reflects the adapter's current data.
        if (root instanceof ListView && root.isShown() && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView detail = row == null ? null : row.findViewById(R.id.txtDetail);
                if (detail != null && detail.getText().toString().endsWith(text)) {
                    // The position is stored on the view so that callers can perform the item
                    // click at the right index.
                    row.setTag(R.id.key_tag_position, i);
                    return row;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first shown ListView in depth-first order, or null.
     */
    private static ListView list(View root) {
        if (root instanceof ListView && root.isShown()) {
            return (ListView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ListView found = list(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test // ST.1 ST.2 ST.3
    public void streamShowsPostsFavoritesOneAndOpensItsThread() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        View post = await(() -> row(stream.getWindow().getDecorView(), "Great olive oil at booth A1!"));
        assertNotNull(row(stream.getWindow().getDecorView(), "The kitchen stage opens at 11:00 today."));

        // Cleared first so that the wait below ends only once the favorite click has set it again.
        SocailStreamActivity.needToRefreshFavoriteList = false;
        post.findViewById(R.id.iv_favourite).performClick();
        await(() -> SocailStreamActivity.needToRefreshFavoriteList);

        ListView list = list(stream.getWindow().getDecorView());
        // The tag set by row gives the adapter position; the id is taken from the list itself.
        int position = (Integer) post.getTag(R.id.key_tag_position);
        list.performItemClick(post, position, list.getItemIdAtPosition(position));
        Intent thread = shadowOf(stream).getNextStartedActivity();
        assertEquals(SocialStreamDetailActivity.class.getName(), thread.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(SocialStreamDetailActivity.class, thread).setup().get();
        await(() -> row(detail.getWindow().getDecorView(), "Agreed, try the green one."));
    }

    /** The root view of the stream page of the given feed type (null for the main feed). */
    private static View page(SocailStreamActivity stream, String type) {
        // Matches an EventStreamFragment by its type argument; Objects.equals lets null select the
        // main feed. Returns null when no such fragment is attached.
        for (Fragment f : stream.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventStreamFragment && java.util.Objects.equals(type, f.getArguments().getString("type"))) {
                return f.getView();
            }
        }
        return null;
    }

    @Test // ST.2: a post unfavorited on the favorites page shows as unfavorited in the feed too
    public void unfavoritingOnTheFavoritesPageUpdatesTheFeed() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        View post = await(() -> row(page(stream, null), "Great olive oil at booth A1!"));
        SocailStreamActivity.needToRefreshFavoriteList = false;
        post.findViewById(R.id.iv_favourite).performClick();
        await(() -> SocailStreamActivity.needToRefreshFavoriteList);
        ((ViewPager) stream.findViewById(R.id.pager)).setCurrentItem(0);
        // Page 0 is expected to hold the favorites fragment, where the post favorited above must
        // appear.
        View favorite = await(() -> row(page(stream, "fav"), "Great olive oil at booth A1!"));
        SocailStreamActivity.needToRefreshFavoriteList = false;
        favorite.findViewById(R.id.iv_favourite).performClick();
        await(() -> SocailStreamActivity.needToRefreshFavoriteList);
        // The feed's row is rebuilt from its adapter, so the star's drawable resource shows
        // whether the unfavorite reached the feed too.
        ImageView feedStar = row(page(stream, null), "Great olive oil at booth A1!").findViewById(R.id.iv_favourite);
        assertEquals(R.drawable.social_like_icon, shadowOf(feedStar.getDrawable()).getCreatedFromResId());
    }

    @Test // ST.4
    public void newPostIsPublishedToTheStream() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        // customButton starts the composer; its intent is captured and built into the activity.
        stream.findViewById(R.id.customButton).performClick();
        Intent compose = shadowOf(stream).getNextStartedActivity();
        SocialStreamNewPostActivity post = Robolectric.buildActivity(SocialStreamNewPostActivity.class, compose).setup().get();
        ((EditText) post.findViewById(R.id.et_msg)).setText("Who has the best bread?");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        await(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // A fresh stream activity must load the new post, so the post has to be stored on the
        // server, not only shown locally.
        SocailStreamActivity again = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        await(() -> row(again.getWindow().getDecorView(), "Who has the best bread?"));
    }

    @Test // ST.4 (MB.3): connecting LinkedIn from the compose screen signs in, and the post is shared there
    public void postIsSharedToLinkedInAfterConnecting() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        stream.findViewById(R.id.customButton).performClick();
        SocialStreamNewPostActivity post = Robolectric.buildActivity(SocialStreamNewPostActivity.class, shadowOf(stream).getNextStartedActivity()).setup().get();
        View linkedIn = post.findViewById(R.id.btnLinkedIn);
        linkedIn.performClick();
        // Searched among all shown dialogs rather than taking the latest one.
        LinkedinDialog dialog = (LinkedinDialog) await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LinkedinDialog).findFirst().orElse(null));
        // The dialog's WebView is the first child of its content view.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String page = await(() -> shadowOf(web).getLastLoadedUrl());
        // The test plays the browser: Ana signs in on the authorize page, which sends her to the callback.
        HttpURLConnection signIn = (HttpURLConnection) new URL(page + "&session_key=ana@example.com").openConnection();
        // Redirects are not followed, so the 302's Location, the callback URL, can be handed to
        // the WebView client; true means the client handled it.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(302, signIn.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location")));
        // The button becomes selected once sign-in completes in the background.
        await(linkedIn::isSelected);
        assertTrue(CommonUtil.isLinkedInLogin());

        ((EditText) post.findViewById(R.id.et_msg)).setText("Fresh bread at booth B2");
        post.findViewById(R.id.btnSocialShareDone).performClick();
        // Shares reach server.linkedIn, whose list is polled until the first one arrives.
        JSONObject share = await(() -> server.linkedIn.shares.isEmpty() ? null : server.linkedIn.shares.get(0));
        assertEquals("Fresh bread at booth B2", share.getString("comment"));
    }

    @Test // ST.1: the search results take the pager's place and hold only the matching posts
    public void searchShowsOnlyMatchingPosts() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        await(() -> row(stream.getWindow().getDecorView(), "The kitchen stage opens at 11:00 today."));
        ((CustomSearchView) stream.findViewById(R.id.customSearchView)).getSearchBox().setText("olive");
        await(() -> stream.findViewById(R.id.viewpagerlayout).getVisibility() == View.GONE); // the search ran (after its 400 ms debounce)
        // The matching post must show in the results while the other post is absent.
        await(() -> row(stream.getWindow().getDecorView(), "Great olive oil at booth A1!"));
        assertNull(row(stream.getWindow().getDecorView(), "The kitchen stage opens at 11:00 today."));
    }

    @Test // ST.2 then ST.1: a report leaves the feed's refresh pending; the stream opened again loads
    public void streamOpensAgainAfterAReport() throws Exception {
        SocailStreamActivity stream = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        View post = await(() -> row(stream.getWindow().getDecorView(), "Great olive oil at booth A1!"));
        // The report is confirmed with the dialog's positive button; the static
        // needToRefreshEventStreamFeedList is then polled and stays set when the next stream
        // opens.
        post.findViewById(R.id.iv_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> SocailStreamActivity.needToRefreshEventStreamFeedList);

        SocailStreamActivity again = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        await(() -> row(again.getWindow().getDecorView(), "The kitchen stage opens at 11:00 today."));
    }
}
