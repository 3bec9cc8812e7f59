// Stand-in (stubs/) for the Pollfish survey SDK: only the members this app calls.
package com.pollfish.classes;

/** What the survey SDK reports about a survey; the app reads none of it. */
public class SurveyInfo {
}
