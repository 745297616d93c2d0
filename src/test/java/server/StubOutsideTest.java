/*
 * Points twitter4j at the Twitter-style routes EventServer serves under twitter/1.1/ and checks a
 * round trip. The #worldfood search finds two tweets first and three after updateStatus posts one,
 * the posted status can be favourited by its id, and eventguest's timeline starts with a tweet by
 * that user. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevel.android.eventedge.HttpClientRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/** twitter4j 4.0.7 against the stub's Twitter: a posted tweet is found by search, then favourited. */
@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class StubOutsideTest {

    @Test
    public void tweetPostedIsSearchableAndFavourited() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            Twitter tw = new TwitterFactory(new ConfigurationBuilder().setRestBaseURL(server.baseUrl + "twitter/1.1/")
                    .setOAuthConsumerKey("tw-key-12").setOAuthConsumerSecret("tw-secret-12")
                    .setOAuthAccessToken("9001-granted").setOAuthAccessTokenSecret("s").build()).getInstance();
            assertEquals(2, tw.search(new Query("#worldfood")).getTweets().size());
            Status mine = tw.updateStatus("Tasting olive oil #worldfood");
            assertEquals(3, tw.search(new Query("#worldfood")).getTweets().size());
            assertTrue(tw.createFavorite(mine.getId()).isFavorited());
            assertEquals("eventguest", tw.getUserTimeline("eventguest").get(0).getUser().getScreenName());
        } finally {
            server.stop();
        }
    }
}
