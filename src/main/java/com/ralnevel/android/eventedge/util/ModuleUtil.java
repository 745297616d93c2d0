/*
 * Routes a numeric feature id, optionally with a record id, to the screen that shows it.
 * openDetail acts only when DashBoardDAO reports the feature. For a known feature it asks
 * checkDetailExist whether the record is present and not marked 'D', then builds a detail intent.
 * When the record id is zero or the record is absent, it defers to openList, which maps each
 * feature id to a list screen and its extras. Extra modules are matched to a base feature through
 * DashBoardActivity.checkExtraModule, so they reuse that feature's screens while passing their own
 * id. shareViaIntent is separate: it offers a local file to other apps through a chooser.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutListActivity;
import com.ralnevel.android.eventedge.about.AboutListFragment;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.cms.CMSListActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.exhibitormap.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.flickr.FlickersActivity;
import com.ralnevel.android.eventedge.flickrinsta.FlickersInstagramActivity;
import com.ralnevel.android.eventedge.gamification.GamificationActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDetailActivity;
import com.ralnevel.android.eventedge.gamification.GamificationSubTaskActivity;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamActivity;
import com.ralnevel.android.eventedge.groupchat.GroupChatActivity;
import com.ralnevel.android.eventedge.instagram.InstagramActivity;
import com.ralnevel.android.eventedge.materials.MaterialListActivity;
import com.ralnevel.android.eventedge.materials.TransparentActivity;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.photostream.PhotoStreamActivity;
import com.ralnevel.android.eventedge.pod.PodListActivity;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.profiles.ProfileListActivity;
import com.ralnevel.android.eventedge.rss.RssListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.social.stream.SocailStreamActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.survey.SurveyActivity;
import com.ralnevel.android.eventedge.survey.SurveyStartActivity;
import com.ralnevel.android.eventedge.travel.TravelDetailActivity;
import com.ralnevel.android.eventedge.twitter.TwitterActivity;
import com.ralnevel.android.eventedge.venuemaps.VenueDetailsActivity;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import java.io.File;

public abstract class ModuleUtil {
    public static void openDetail(Context context, int featureId, long recordId) {
        ModuleUtil.openDetail(context, featureId, recordId, null, false);
    }
    
    public static void openDetail(Context context, int featureId, long recordId, boolean showBackButton) {
    	ModuleUtil.openDetail(context, featureId, recordId, null, showBackButton);
    }
    
    // Opens the detail screen of a record for the given feature, or the feature's list if the record is missing.
    public static void openDetail(Context context, int featureId, long recordId, Bundle bundle, boolean showBackButton) {
        // Read once up front; only the gamification branch uses it.
        boolean isLoggedIn = AppUtil.isUserLoggedIn();
		if (DashBoardDAO.hasFeature(featureId, false)) {
			if (recordId != 0) {
				Intent intent = null;

				// In this if-else chain the first matching condition wins, and each plain id test
				// is tried before its checkExtraModule call.
				if (featureId == 1) {
					if(checkDetailExist("event_agendas", "agenda_id", recordId, featureId)){
						intent = ScheduleDetailsActivity.getIntent(context,
							String.valueOf(recordId), false);
					}else{
						// openList starts its own activity and leaves intent null here, so nothing
						// further starts below.
						openList(context, featureId);
					}
				} else if (featureId == 4 || DashBoardActivity.checkExtraModule(featureId, 4)) {
					if(checkDetailExist("event_people", "person_id", recordId, featureId)){
						intent = SpeakerDetailActivity.getIntent(context, recordId);
					}else{
						openList(context, featureId);
					}
				
				} else if (featureId == 6 || DashBoardActivity.checkExtraModule(featureId, 6)) {
					if (checkDetailExist("event_video_masters", "video_id", recordId, featureId)) {
						openList(context, featureId);
					} else {
						openList(context, featureId);
					}
				} else if (featureId == 26) {
					if (checkDetailExist("acnt_profiles", "profile_id", recordId, featureId)) {
						intent = ProfileDetailActivity.getIntent(context,String.valueOf(recordId));
					} else {
						openList(context, featureId);
					}
				} else if (featureId == 12 || DashBoardActivity.checkExtraModule(featureId, 12)) {
					if (checkDetailExist("event_survey_masters", "survey_id", recordId, featureId)) {
						intent = SurveyStartActivity.getIntent(context, recordId);
					} else {
						openList(context, featureId);
					}
				} else if (featureId == 11 || DashBoardActivity.checkExtraModule(featureId, 11)) {
					if (checkDetailExist("event_materials", "material_id", recordId, featureId)) {
						intent = TransparentActivity.getIntent(context, recordId);
					} else {
						openList(context, featureId);
					}
				} else if (featureId == 25) {
					if(checkDetailExist("gmfn_task_master", "gmfn_task_id", recordId, featureId)){
						// A gamification record opens only for a logged-in user whose bundle
						// carries row_type. "G" selects the subtask screen and any other value
						// selects the detail screen; without these conditions nothing opens, not
						// even the list.
						if(isLoggedIn && bundle != null && bundle.containsKey("row_type")){
							if(bundle.getString("row_type").equals("G")){
								intent = GamificationSubTaskActivity.getIntent(context,recordId);
							}else{
								intent = GamificationDetailActivity.getIntent(context, recordId);
							}
						}
					}else{
						openList(context, featureId);
					}
				} else if (featureId == 5) {
					if(checkDetailExist("event_venues", "venue_id", recordId, featureId)){
						intent = VenueDetailsActivity.getIntent(context, String.valueOf(recordId), null, true);
					}else{
						openList(context, featureId);
					}
					
				} else if (featureId == 8 || DashBoardActivity.checkExtraModule(featureId, 8)) {
						if(checkDetailExist("event_exhibitors", "exhibitor_id", recordId, featureId)){
							// The same exhibitor_interactive setting decides in openList between
							// the plain exhibitor list and the map.
							boolean interactive = EventSettings.getBoolean("exhibitor_interactive", EventEdgeApplication.EVENT_ID);
							intent = ExhibitorDetailActivity.getIntent(context, recordId, interactive);
						}else{
							openList(context, featureId);
						}
					
				} else if (featureId == 24 || DashBoardActivity.checkExtraModule(featureId, 24)) {
					if(checkDetailExist("cms_sections", "section_id", recordId, featureId)){
						// For this feature the record is a CMS section, so the CMS list screen is
						// opened with the feature id and that section id.
						intent = CMSListActivity.getIntent(context, featureId, String.valueOf(recordId));
					}else{
						openList(context, featureId);
					}
					
				} else if (featureId == 18) {
					// This branch builds its intent from whatever AboutSponsorsDAO returns for the
					// id, without calling checkDetailExist.
					intent = AboutListFragment.getIntent(context,AboutSponsorsDAO.getAbout(String.valueOf(recordId)),false);
				}

				// A feature id with no branch here, such as 2, leaves intent null, so a non-zero
				// record id opens nothing for it.
				if (intent != null) {
					context.startActivity(intent);
				}
			} else {
				openList(context, featureId);
			}
		}
	}


	
	// Returns true if a row with the given id exists and is not marked as deleted.
	public static boolean checkDetailExist(String tableName, String fieldName, long recordId, int featureId) {
		Cursor cursor = null;
		StringBuilder query = new StringBuilder();
		// Table and column names are spliced into the SQL and the record id is appended as a
		// number. For example, (event_people, person_id, 42) gives SELECT person_id FROM
		// event_people WHERE person_id = 42 AND status != 'D'.
		query.append("SELECT ").append(fieldName).append(" FROM ").append(tableName);
		query.append(" WHERE ").append(fieldName).append(" = ")
				.append(recordId).append(" AND status != 'D' ");
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(query.toString(), null);
			// Any error, such as a table without a status column, is printed and reported as
			// false, which sends openDetail to the list.
			if (cursor.getCount() > 0) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	public static void openList(Context context, int featureId) {
        // Branches fill this intent. A branch that sets no class, like the logged-out case of a
        // login-gated feature, leaves it with neither component nor action, and the check at the
        // end then skips it.
        Intent intent = new Intent();
        boolean isLoggedIn = AppUtil.isUserLoggedIn();
        if (featureId == 1) {
            intent.setClass(context, ScheduleActivity.class);
            intent.putExtra("agenda", true);
            intent.putExtra("sortmode", 0);
        } else if (featureId == 2) {
            intent.setClass(context, ScheduleActivity.class);
            intent.putExtra("myschedule", true);
            intent.putExtra("sortmode", 0);
        } else if (featureId == 4 || DashBoardActivity.checkExtraModule(featureId, 4)){
			// Extra modules sharing a base screen pass their own feature id so that screen can
			// load their data.
			intent.putExtra("extra_feature_id", featureId);
			intent.setClass(context, SpeakerActivity.class);
		} else if (featureId == 9)
			intent.setClass(context, MsgBoardListActivity.class);
		else if (featureId == 5) {
			intent.setClass(context, VenueDetailsActivity.class);
		} else if (featureId == 6 || DashBoardActivity.checkExtraModule(featureId, 6)){
			intent.putExtra("extra_feature_id", featureId);
			intent.setClass(context, VideoListActivity.class);
		} else if (featureId == 18) {
			intent.setClass(context, AboutListActivity.class);
		} else if (featureId == 24 || DashBoardActivity.checkExtraModule(featureId, 24)) {
			intent.putExtra("extra_feature_id", featureId);
			intent.putExtra("extra_id","0");
			// Sharing is shown if either the base CMS feature 24 or this feature id has it
			// enabled.
			intent.putExtra("extra_shareVisible",CommonsDAO.isHasSharing(24)|| CommonsDAO.isHasSharing(featureId) ? true:false);
			intent.setClass(context, CMSListActivity.class);
		} else if (featureId == 10) {
			intent.setClass(context, CityGuideActivity.class);
		} else if (featureId == 26) {
			intent.setClass(context, ProfileListActivity.class);
		} else if (featureId == 22) {
			intent.setClass(context, AboutListActivity.class);
		} else if (featureId == 8 || DashBoardActivity.checkExtraModule(featureId, 8)) {
			intent.putExtra("extra_feature_id", featureId);
			boolean interactive = EventSettings.getBoolean("exhibitor_interactive", EventEdgeApplication.EVENT_ID);
			if (!interactive) {
				intent.setClass(context, ExhibitorActivity.class);
			} else {
				intent.setClass(context, ExhibitorMapActivity.class);
			}
		} else if (featureId == 13) {
			// If no Facebook page URL is stored, the keys are loaded and the setting is read again
			// on the next line.
			if (TextUtils.isEmpty(SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID))) {
				CommonsDAO.loadKeys(context);
			}
			String fbpage = SocialSettings.getString(Constants.FB_PAGE_URL, EventEdgeApplication.EVENT_ID);
			if(!TextUtils.isEmpty(fbpage)){
				int index = fbpage.indexOf("facebook.com");
				// A value without facebook.com is treated as a page name and formatted into the
				// facebook_profile_url string resource.
				if(index < 0){
					fbpage = context.getString(R.string.facebook_profile_url, fbpage);
				}
				// Replaces the blank intent with a web view intent titled with the feature's
				// module name; with no page URL the blank intent stays and nothing opens.
				intent = WebViewActivityNew.getIntent(context, fbpage, CommonsDAO.getModuleNameByFeature(13),false);
			}
		} else if (featureId == 15) {
			intent.setClass(context, FlickersActivity.class);
		} else if (featureId == 16) {
			intent.setClass(context, InstagramActivity.class);
		} else if (featureId == 11 || DashBoardActivity.checkExtraModule(featureId, 11)) {
			intent.putExtra("extra_feature_id", featureId);
			intent.setClass(context, MaterialListActivity.class);
		} else if (featureId == 23) {
			// nothing to open for this feature
		} else if (featureId == 17) {
			intent.setClass(context, RssListActivity.class);
		} else if (featureId == 3 || DashBoardActivity.checkExtraModule(featureId, 3)) {
			intent.putExtra("extra_feature_id", featureId);
			intent.putExtra("arg_home_button", true);
			intent.setClass(context, AboutSponsorsActivity.class);
		} else if (featureId == 12 || DashBoardActivity.checkExtraModule(featureId, 12)) {
			intent.putExtra("extra_feature_id", featureId);
			intent.setClass(context, SurveyActivity.class);
		} else if (featureId == 14) {
			intent.setClass(context, TwitterActivity.class);
		}else if (featureId == 25){
			if (isLoggedIn) {
				intent.setClass(context, GamificationActivity.class);
				// Feature 25 opens both gamification tabs, while feature 34 below opens the same
				// activity on the leaderboard tab only.
				intent.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.Both);
				intent.putExtra("arg_feature_id", 25);
			}
			
		}else if(featureId == 28){
			// nothing to open for this feature
		}else if (featureId == 26) {
			intent.setClass(context, ProfileListActivity.class);
		}else if (featureId == 31) {
			if (isLoggedIn) {
				intent.setClass(context, GamificationTeamActivity.class);
			}
		}else if(featureId == 32){
			intent.setClass(context, PhotoStreamActivity.class);
		}else if(featureId == 42){
			intent.setClass(context, FlickersInstagramActivity.class);
		}else if(featureId == 33){
			// Setting null, like the final else, makes the check at the end skip starting
			// anything.
			intent = null;
		} else if (featureId == 34) {
			intent.setClass(context, GamificationActivity.class);
			intent.putExtra("arg_tabs_info", GamificationActivity.TabsInfo.LeaderBoard);
			intent.putExtra("arg_feature_id", 34);
		}else if (featureId == 38) {
			if (isLoggedIn) {
				intent.setClass(context, TravelDetailActivity.class);
			}
		}else if (featureId == 39) {
			if (isLoggedIn) {
				intent.setClass(context, SocailStreamActivity.class);
			}
		}else if (featureId == 44) {
				intent.setClass(context, PodListActivity.class);
		}else if (featureId == 46) {
			if (isLoggedIn) {
				intent.setClass(context, GroupChatActivity.class);
			}
		} else {
			intent = null;
		}
		
		// An intent needs a target before it can start: either a component from setClass or an
		// action from a factory-built intent.
		if (intent != null && (intent.getComponent() != null || intent.getAction() != null)) {
			context.startActivity(intent);
		}
	}

	public static void shareViaIntent(Context context, String path) {
		// Uri.fromFile gives a file: URI for the path, which receiving apps get as EXTRA_STREAM.
		File file = new File(path);
		Uri uri = Uri.fromFile(file);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

		String extensionMime = null;
		try {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// With no dot, lastIndexOf gives -1 and the whole path is taken as the extension; for
			// "/data/notes", "/data/notes" is looked up and yields no MIME type.
			int index = path.lastIndexOf('.');
			String ext = path.substring(index + 1);
			extensionMime = mime.getMimeTypeFromExtension(ext);
		} catch (Exception e) {

		}

		// An unrecognised or missing extension falls back to text/plain, while "report.pdf" maps
		// to application/pdf.
		if (TextUtils.isEmpty(extensionMime)) {
			extensionMime = "text/plain";
		}

		sendIntent.setType(extensionMime);
		// A chooser titled with the material_share_action_send string is shown, so the user picks
		// the receiving app each time.
		context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.material_share_action_send)));
	}
}
