// Stand-in (stubs/) for the Pollfish survey SDK: only the members this app calls.
// initWith answers a moment later with a received survey (or not available, when stubs.failing
// names pollfish) to the Activity it was given; show() runs opened, completed and closed.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.classes.SurveyInfo;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishCompletedSurveyListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishReceivedSurveyListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;

import stubs.StubAds;

public class PollFish {
    private static Activity sActivity;
    private static SurveyInfo sSurvey;

    public static void initWith(Activity activity, Params params) {
        sActivity = activity;
        sSurvey = null;
        StubAds.later(() -> {
            if (sActivity != activity) {
                return;
            }
            if (StubAds.isFailing("pollfish")) {
                if (activity instanceof PollfishSurveyNotAvailableListener) {
                    ((PollfishSurveyNotAvailableListener) activity).onPollfishSurveyNotAvailable();
                }
            } else {
                sSurvey = new SurveyInfo();
                if (activity instanceof PollfishReceivedSurveyListener) {
                    ((PollfishReceivedSurveyListener) activity).onPollfishSurveyReceived(sSurvey);
                }
            }
        });
    }

    public static void show() {
        Activity activity = sActivity;
        SurveyInfo survey = sSurvey;
        if (activity == null || survey == null) {
            return;
        }
        sSurvey = null;
        if (activity instanceof PollfishOpenedListener) {
            ((PollfishOpenedListener) activity).onPollfishOpened();
        }
        StubAds.later(() -> {
            if (activity instanceof PollfishCompletedSurveyListener) {
                ((PollfishCompletedSurveyListener) activity).onPollfishSurveyCompleted(survey);
            }
            if (activity instanceof PollfishClosedListener) {
                ((PollfishClosedListener) activity).onPollfishClosed();
            }
        });
    }

    public static void hide() {
    }

    public static class Params {
    }

    public static class ParamsBuilder {
        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public ParamsBuilder indicatorPadding(int padding) {
            return this;
        }

        public ParamsBuilder customMode(boolean customMode) {
            return this;
        }

        public ParamsBuilder requestUUID(String uuid) {
            return this;
        }

        public Params build() {
            return new Params();
        }
    }
}
