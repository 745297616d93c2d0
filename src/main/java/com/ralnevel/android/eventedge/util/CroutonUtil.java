/*
 * Awards gamification bonus points and announces the total in a Crouton banner. consumeBonusPoints
 * acts only when feature 25 is enabled and the block_gamification_admin preference is false. It
 * collects the earned BonusRule entries from GamificationDAO for a rule and, for some rule ids, a
 * linked rule, then posts each through GamificationAPI and passes the summed points to
 * showCroutonOnTop. The last banner shown is kept in a static field so a tap on it can hide it.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import com.ralnevel.android.eventedge.gamification.GamificationAPI;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;

public class CroutonUtil {

    /**
     * Replaced on every show and cleared when the user taps the banner.
     */
    private static Crouton crouton;

    /**
     * Show Crouton.
     *
     * @param activity reference of {@link Activity}.
     * @param points   points earned.
     */
    public static void showCroutonOnTop(Activity activity, String points) {

        View customView = activity.getLayoutInflater().inflate(R.layout.croutom_custom_view, null);
        CustomTextView tv = (CustomTextView) customView.findViewById(R.id.txtLable);
        // Tapping the message hides the current banner and clears the field, so a second tap does
        // nothing.
        customView.findViewById(R.id.msgLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (crouton != null) {
                    Crouton.hide(crouton);
                    crouton = null;
                }
            }
        });
        SpannableStringBuilder sb = new SpannableStringBuilder(activity.getResources().getString(R.string.lable_earned_points, points));

        final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD); // Span to make text bold
        // The bold span starts at a fixed offset of 16 and covers points.length() characters. The
        // string resource must therefore have exactly 16 characters before the points placeholder
        // for the number itself to be bold.
        sb.setSpan(bss, 16, 16 + points.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE); // make the points Bold
        tv.setText(sb);

        crouton = Crouton.make(activity, customView);
        crouton.show(200L);
    }

    public static void consumeBonusPoints(Activity activity, int ruleId) {
        // No id and no match mode are passed to the rule lookup.
        consumeBonusPoints(activity, ruleId, null, null);
    }

    /**
     * Consume bonus points
     *
     * @param ruleId
     */
    public static void consumeBonusPoints(Activity activity, int ruleId, String id, RuleMatch ruleMatch) {

        if (CommonsDAO.hasFeature(25) && !SharedPreferenceUtil.getBoolean("block_gamification_admin", false)) {

            // The first lookup passes null to start a list. Each later lookup passes the current
            // list back in and takes the returned list, so the bonuses of linked rules are added
            // to it. Rules 3 and 1 also query rule 2 with the caller's match mode, rule 7 queries
            // rule 5 and rule 8 queries rule 6, both with Exact.
            ArrayList<BonusRule> bonuses = GamificationDAO.getEarnedBonusByRule(ruleId, id, ruleMatch, null);
            // some rules also earn the bonus of a related rule
            if (ruleId == 3 || ruleId == 1) {

                bonuses = GamificationDAO.getEarnedBonusByRule(2, id,
                        ruleMatch, bonuses);
            }

            if (ruleId == 7) {

                bonuses = GamificationDAO.getEarnedBonusByRule(5, id,
                        RuleMatch.Exact, bonuses);
            }

            if (ruleId == 8) {
                bonuses = GamificationDAO.getEarnedBonusByRule(
                        6, id, RuleMatch.Exact, bonuses);
            }

            // Every earned rule is posted, even when the total is 0, but the banner shows only for
            // a positive total; two rules worth 10 and 5 show "15".
            if (bonuses != null && bonuses.size() > 0) {
                int total = 0;
                for (BonusRule rule : bonuses) {
                    total += rule.point;
                    GamificationAPI.postBonusActivity(rule);
                }
                if (total > 0) {
                    showCroutonOnTop(activity, String.valueOf(total));
                }
            }
        }
    }

    /**
     * Class for bonus rule.
     */
    public static class BonusRule {

        public String id;
        public int point;
        public int masterRuleId;
    }

    /**
     * Enum for bonus rule match
     */
    public enum RuleMatch {
        Exact,
        Contains
    }
}
