/*
 * Shows one tweet on a detail screen and lets the logged-in user reply to it, favourite it,
 * retweet it, undo a retweet, quote it or share it. onCreate fills the views at once from the
 * extras of the launching intent, and onResume then loads the live status, its author and its
 * retweets on a background thread. Those results are kept in fields that updateUI, the click
 * handlers and the dialog listeners all read. Every network call runs off the main thread, and its
 * view changes are posted back through handler. The retweet and favourite icons change before the
 * request finishes and are set back if it fails.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.ImageUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TweetDetailActivity extends BaseActivity implements TextLinkClickListener, View.OnClickListener {

    /**
     * A single dialog builder used for both retweet and undo. The title, the quote button and the
     * cancel button are set once in onCreate, and onRetweet replaces the message and positive
     * button before each show.
     */
    private AlertDialog.Builder dialog;
    /**
     * Read from the "tweetid" extra, which defaults to 0 when it is missing, and passed to
     * showStatus in onResume and onInReplyToClick.
     */
    private Long tweetId;
    private User user = null;
    /**
     * Stays null until the load in onResume or onInReplyToClick succeeds, and onFavourite replaces
     * it with the status returned by Twitter.
     */
    private Status status = null;
    private ImageView iv_retweet, iv_favourites, iv_reply;
    /**
     * Hold the known retweet and favourite state; the icons can show the opposite state while a
     * request is running.
     */
    private boolean retweetFlag, favouriteFlag;
    private Twitter twitter;
    /**
     * The logged-in account's id, set in onResume and compared with author ids to find the user's
     * own tweet and retweets.
     */
    private long myID = 0;
    private NetworkImageView iv_media;
    private ResponseList<Status> retweets;
    private TextView txt_desc;

    /**
     * Request code for the settings screen that onClick opens when the user is not logged in.
     */
    private int REQ_SETTING = 20;

    @Override
    protected void onResume() {
        // The Twitter calls block, so they run on a new thread each time the activity resumes.
        new Thread(new Runnable() {
            public void run() {
                TwitterAuthActivity.init(TweetDetailActivity.this);
                twitter = TwitterAuthActivity.getTwitter(TweetDetailActivity.this);
                // When no Twitter client is available, updateUI is never posted and the action
                // icons keep their layout state.
                if (twitter != null) {
                    try {
                        myID = twitter.getId();
                        status = twitter.showStatus(tweetId);
                        user = status.getUser();
                        retweets = twitter.getRetweets(status.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The post sits in finally, so updateUI runs even after a failed call.
                        // Each field keeps whatever was loaded before the failure; for example, if
                        // getRetweets throws, status and user are still set but retweets keeps its
                        // old value.
                        handler.post(new Runnable() {
                            public void run() {
                                updateUI();
                            }
                        });
                    }
                }
            }
        }).start();
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The tweet layout goes into the middle area that BaseActivity provides, so the views
        // below can only be found after this line.
        inflater.inflate(R.layout.twitter_tweetdetail, getMiddleContent());

        setBackButton();
        setDetailModuleName();
        startFlipping();

        // The share button is shown only when CommonsDAO.isHasSharing(14) returns true;
        // onRightActionButton2Click sends its taps to shareTweet.
        if (CommonsDAO.isHasSharing(14)) {
            setRightActionBtn2Resource(R.attr.share, false, true);
        }
        dialog = new AlertDialog.Builder(this);

        dialog.setCancelable(true);
        dialog.setTitle(R.string.retweet);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setNeutralButton(R.string.quote, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(TweetDetailActivity.this, NewTweetActivity.class);
                // The quote is the shown handle and the shown text inside double quotes. For
                // example, "@alice" and "hi" become "\"@alice hi\"".
                intent.putExtra("tweettext", "\"" + ((CustomTextView) findViewById(R.id.txt_username)).getText() + " " + txt_desc.getText() + "\"");
                startActivity(intent);
            }
        });

        dialog.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        tweetId = getIntent().getLongExtra("tweetid", 0);
        txt_desc = (TextView) findViewById(R.id.txt_Text);
        txt_desc.setTextSize(TwitterUtil.getDefaultTextSize());
        ((CustomTextView) findViewById(R.id.txt_name)).setTextSize(TwitterUtil.getDefaultTextSize());
        ((CustomTextView) findViewById(R.id.txt_username)).setTextSize(TwitterUtil.getDefaultTextSize());
        (((CustomTextView) findViewById(R.id.txt_name))).setText(getIntent().getStringExtra("username"));
        (((CustomTextView) findViewById(R.id.txt_username))).setText("@" + getIntent().getStringExtra("userscreenname"));

        // Shows the text passed in the intent right away, before the live status has loaded; the
        // Linkify calls below then add links to it.
        txt_desc.setText(getIntent().getStringExtra("tweettext"));
        iv_media = (NetworkImageView) findViewById(R.id.iv_media);
        // The media image is shown only when the extras hold a "media" key, and the feed
        // placeholder covers both loading and error.
        if (getIntent().getExtras().containsKey("media")) {
            iv_media.setVisibility(View.VISIBLE);
            iv_media.setDefaultImageResId(R.drawable.social_feed_default_back);
            iv_media.setErrorImageResId(R.drawable.social_feed_default_back);
            iv_media.setImageUrl(getIntent().getExtras().getString("media"), EventEdgeApplication.mImageLoader);
        } else {
            iv_media.setVisibility(View.GONE);
        }

        // for hyper linking
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            // Returns the whole match, so the link keeps its sign. For example, "@bob" becomes the
            // mention prefix followed by "@bob", not just "bob".
            public final String transformUrl(final Matcher match, String url) {
                return match.group();
            }
        };

        // for hyper linking for mention e.g. @something
        Pattern mentionLinkPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        // Three passes add links: mentions get the main Twitter prefix, hashtags get the search
        // prefix, and web addresses get no prefix.
        Linkify.addLinks(txt_desc, mentionLinkPattern, getString(R.string.linkify_twitter_main), null, transformFilter);
        // for hyper linking of hashtag e.g. #something
        Pattern hashLinkPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
        Linkify.addLinks(txt_desc, hashLinkPattern, getString(R.string.linkify_twitter_search), null, transformFilter);
        Pattern urlLinkPattern = Patterns.WEB_URL;
        Linkify.addLinks(txt_desc, urlLinkPattern, null, null, transformFilter);

        // The "via" part is added only when the source extra is not the literal string "null". The
        // source is HTML, so Html.fromHtml turns it into plain text.
        if (!getIntent().getStringExtra("tweetsource").equals("null")) {
            (((CustomTextView) findViewById(R.id.txt_upload_via))).setText(DateUtil.getMsgTimeString((Date) getIntent().getSerializableExtra("createddate")) + getString(R.string.via) + Html.fromHtml(getIntent().getStringExtra("tweetsource")));
        } else {
            (((CustomTextView) findViewById(R.id.txt_upload_via))).setText(DateUtil.getMsgTimeString((Date) getIntent().getSerializableExtra("createddate")));
        }

        // set the default image.
        ((NetworkImageView) findViewById(R.id.iv_userimg)).setDefaultImageResId(R.drawable.default_people);

        // With a user image address, the bitmap is loaded directly and given corners of radius 5.
        // Load errors are ignored, which leaves the default people image in place.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("imageurl"))) {
            EventEdgeApplication.mImageLoader.get(getIntent().getStringExtra("imageurl"), new ImageLoader.ImageListener() {
                public void onErrorResponse(VolleyError error) {

                }

                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response != null && response.getBitmap() != null) {
                        ((ImageView) findViewById(R.id.iv_userimg)).setImageBitmap(ImageUtil.getRoundedCornerBitmap(response.getBitmap(), 5));
                    }
                }
            });
        } else {
            ((NetworkImageView) findViewById(R.id.iv_userimg)).setImageUrl(null, EventEdgeApplication.mImageLoader);
        }

        iv_reply = (ImageView) findViewById(R.id.iv_reply);
        iv_retweet = (ImageView) findViewById(R.id.iv_retweet);
        iv_favourites = (ImageView) findViewById(R.id.iv_favourite);
        iv_reply.setOnClickListener(this);
        iv_retweet.setOnClickListener(this);
        iv_favourites.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first, so BaseActivity still sees every click.
        super.onClick(v);
        // Without a login, every action button opens the social settings screen instead, and
        // reply, favourite and retweet never run.
        if (!TwitterAuthActivity.isLoggedIn()) {
            Intent intent = new Intent(this, SocialSettingActivity.class);
            this.startActivityForResult(intent, this.REQ_SETTING);
        } else {
            if (v.getId() == R.id.iv_reply) {
                onReply();
            } else if (v.getId() == R.id.iv_favourite) {
                onFavourite();
            } else if (v.getId() == R.id.iv_retweet) {
                onRetweet();
            }

        }

    }

    private void updateUI() {

        // The name from the intent is replaced by the loaded author's name. The verified badge can
        // be shown here but is never hidden.
        if (user != null) {
            ((TextView) findViewById(R.id.txt_name)).setText(user.getName());
            if (user.isVerified()) {
                findViewById(R.id.iv_verfied).setVisibility(View.VISIBLE);
            }
        }
        // When not logged in, both flags stay as they were and the icons and enabled states are
        // left unchanged.
        if (TwitterAuthActivity.isLoggedIn()) {
            if (retweets != null && isRetweetedByMe(retweets)) {
                retweetFlag = true;
                iv_retweet.setImageResource(R.drawable.retweet_on);
            } else {
                retweetFlag = false;
                iv_retweet.setImageResource(R.drawable.retweet_off);
            }
            if (status != null && status.isFavorited()) {
                favouriteFlag = true;
                iv_favourites.setImageResource(R.drawable.favorite_on);
            } else {
                favouriteFlag = false;
                iv_favourites.setImageResource(R.drawable.favorite_off);
            }
            iv_retweet.setEnabled(true);
            iv_reply.setEnabled(true);
            iv_favourites.setEnabled(true);
        }
    }

    /**
     * A linear scan that stops at the first retweet whose author id equals myID. A missing author
     * counts as id 0. For example, with myID 42 and retweet authors 7 and 42, it returns true at
     * index 1.
     */
    private Boolean isRetweetedByMe(ResponseList<Status> retweets) {
        Boolean flag = false;
        int SIZE = retweets.size();
        for (int i = 0; i < SIZE; i++) {
            // compare the author of each retweet with the logged-in user
            User retweeter = retweets.get(i).getUser();
            long id = retweeter != null ? retweeter.getId() : 0;
            if (id == myID) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    public void onReply() {

        FlurryAgent.logEvent("TwDet");
        AnalyticsUtil.logEvent("TwDet");
        if (TwitterAuthActivity.isLoggedIn()) {
            String username = "";
            try {
                // Takes the handle as shown, for example "@alice", which onCreate built from the
                // "userscreenname" extra.
                username = ((CustomTextView) findViewById(R.id.txt_username)).getText().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passes the status loaded in onResume, which is still null if that load has not
            // finished or has failed.
            startActivity(SocialStreamNewPostActivity.getNewTwittIntent(this, username, status));
        }
    }

    public void onRetweet() {
        if (NetworkUtil.isOnline(this)) {
            // Retweeting one's own tweet is refused with a message when the loaded author id
            // equals myID.
            if (user != null && user.getId() == myID) {
                showMessage(this, R.string.twitter_cant_retweet);
            } else {
                // Each call replaces the positive button, so the same builder offers either
                // retweet or undo depending on retweetFlag.
                if (!retweetFlag) {
                    dialog.setMessage(getString(R.string.msg_retweet));
                    dialog.setPositiveButton(R.string.alert_btn_retweet, onRetweetClickListener);
                    dialog.show();
                } else {
                    dialog.setMessage(getString(R.string.msg_undo_retweet));
                    dialog.setPositiveButton(R.string.alert_btn_undo, onUndoClickListener);
                    dialog.show();
                }
            }
        } else {
            showMessage(this, R.string.err_msg_no_internet);
        }
    }

    public void onFavourite() {
        // The icon flips before the network check. The offline branch below sets it back from the
        // unchanged favouriteFlag.
        toggleFavourite();

        FlurryAgent.logEvent("TwDet");
        AnalyticsUtil.logEvent("TwDet");
        if (NetworkUtil.isOnline(this)) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // favouriteFlag chooses the request. For example, false leads to
                        // createFavorite, then the flag becomes true and the icon stays on.
                        if (favouriteFlag) {
                            status = twitter.destroyFavorite(status.getId());
                            favouriteFlag = false;
                            handler.post(new Runnable() {
                                public void run() {
                                    iv_favourites.setImageResource(R.drawable.favorite_off);
                                }
                            });
                        } else {
                            // The returned status replaces the field, so later favourite checks
                            // read the state Twitter sent back.
                            status = twitter.createFavorite(status.getId());
                            favouriteFlag = true;
                            handler.post(new Runnable() {
                                public void run() {
                                    iv_favourites.setImageResource(R.drawable.favorite_on);
                                }
                            });
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                showMessage(TweetDetailActivity.this, R.string.err_msg_no_internet);
                                // On failure favouriteFlag has not changed, so the icon returns to
                                // the state it had before the tap.
                                iv_favourites.setImageResource(favouriteFlag ? R.drawable.favorite_on : R.drawable.favorite_off);
                            }
                        });
                    }
                }
            }).start();
        } else {
            iv_favourites.setImageResource(favouriteFlag ? R.drawable.favorite_on : R.drawable.favorite_off);
            showMessage(this, R.string.err_msg_no_internet);
        }
    }

    /**
     * Shows the opposite of favouriteFlag on the icon without changing the flag.
     */
    private void toggleFavourite() {
        if (favouriteFlag) {
            iv_favourites.setImageResource(R.drawable.favorite_off);
        } else {
            iv_favourites.setImageResource(R.drawable.favorite_on);
        }
    }

    /**
     * Shows the opposite of retweetFlag on the icon without changing the flag; the dialog
     * listeners call it before their request starts.
     */
    private void toggleRetweet() {
        if (retweetFlag) {
            iv_retweet.setImageResource(R.drawable.retweet_off);
        } else {
            iv_retweet.setImageResource(R.drawable.retweet_on);
        }
    }

    private DialogInterface.OnClickListener onRetweetClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // The icon is flipped at once. retweetFlag is only flipped after retweetStatus
            // returns, and a failure puts the icon back and returns early with a message.
            toggleRetweet();

            FlurryAgent.logEvent("TwDet");
            AnalyticsUtil.logEvent("TwDet");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        twitter.retweetStatus(status.getId());
                        retweetFlag = retweetFlag ? false : true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                showMessage(TweetDetailActivity.this, R.string.err_msg_no_internet);
                                iv_retweet.setImageResource(retweetFlag ? R.drawable.retweet_on : R.drawable.retweet_off);
                            }
                        });
                        return;
                    }
                    // This is reached only after retweetStatus returns. It forces the icon on and
                    // calls CroutonUtil.consumeBonusPoints with 1, the tweet text from the intent
                    // and the Contains rule.
                    handler.post(new Runnable() {
                        public void run() {
                            showMessage(TweetDetailActivity.this, R.string.tweet_retweetsuccess);
                            iv_retweet.setImageResource(R.drawable.retweet_on);
                            CroutonUtil.consumeBonusPoints(TweetDetailActivity.this, 1, getIntent().getStringExtra("tweettext"), CroutonUtil.RuleMatch.Contains);
                        }
                    });
                }
            }).start();
        }
    };
    private DialogInterface.OnClickListener onUndoClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            toggleRetweet();

            FlurryAgent.logEvent("TwDet");
            AnalyticsUtil.logEvent("TwDet");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Deletes at most one status: the first retweet of this status whose
                        // author is the logged-in user. When none match, nothing is deleted but
                        // the flag still flips.
                        ResponseList<Status> retweet_list = twitter.getRetweets(status.getId());
                        for (int i = 0; i < retweet_list.size(); i++) {
                            User retweeter = retweet_list.get(i).getUser();
                            if (retweeter != null && retweeter.getId() == myID) {
                                twitter.destroyStatus(retweet_list.get(i).getId());
                                break;
                            }
                        }
                        retweetFlag = retweetFlag ? false : true;
                    } catch (TwitterException e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            public void run() {
                                showMessage(TweetDetailActivity.this, R.string.err_msg_no_internet);
                                iv_retweet.setImageResource(retweetFlag ? R.drawable.retweet_on : R.drawable.retweet_off);
                            }
                        });
                        return;
                    }
                    // After a successful undo the icon is set to off whatever toggleRetweet
                    // showed.
                    handler.post(new Runnable() {
                        public void run() {
                            showMessage(TweetDetailActivity.this, R.string.tweet_undosuccess);
                            iv_retweet.setImageResource(R.drawable.retweet_off);
                        }
                    });
                }
            }).start();
        }
    };

    public void onInReplyToClick(View view) {
        // Uses the status loaded in onResume when present. Otherwise it is fetched in the
        // background, and nothing happens when offline or when the fetch fails.
        if (status != null) {
            Intent intent = new Intent(this, InReplyToActivity.class);
            // Both ids are passed as longs: the shown status and the status it replies to.
            intent.putExtra("mainStatus", status.getId());
            intent.putExtra("replyStatus", status.getInReplyToStatusId());
            startActivity(intent);
        } else {
            if (NetworkUtil.isOnline(this)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Status loaded = twitter.showStatus(tweetId);
                            // Keeping the fetched status lets the next tap take the quick branch
                            // above.
                            status = loaded;
                            final Intent intent = new Intent(TweetDetailActivity.this, InReplyToActivity.class);
                            intent.putExtra("mainStatus", loaded.getId());
                            intent.putExtra("replyStatus", loaded.getInReplyToStatusId());
                            // The intent is built on the background thread, but starting the
                            // activity is posted through handler.
                            handler.post(new Runnable() {
                                public void run() {
                                    startActivity(intent);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    public void onRightActionButton1Click() {

    }

    public void onRightActionButton2Click() {
        shareTweet();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            // The settings item opens SettingActivity and reports the item as handled. Other items
            // go to the superclass, and its result is returned.
            case R.id.settings:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public void onLeftActionButton1Click() {
        // Sets result code 1 before closing, so a caller that used startActivityForResult receives
        // it.
        setResult(1);
        finish();
    }

    public void onLeftActionButton2Click() {

    }

    public void onTextLinkClick(View textView, String clickedString) {
        // Opens the tapped link text in the in-app web view, titled with the module name
        // CommonsDAO returns for feature 14.
        startActivity(WebViewActivityNew.getIntent(this, clickedString, CommonsDAO.getModuleNameByFeature(14), true));
    }

    private void shareTweet() {
        SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
        // Shares the tweet text from the launching intent, so the share works before the live
        // status has loaded.
        startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, getIntent().getStringExtra("tweettext")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
