/*
 * Shows the "bonus" placement twice through the mediator and checks what reaches the game. The
 * first show sends the ua_imp metric "bonus_ua_imp_1" and a v2 report with load 213, show 214 and
 * dismiss 217. The second show sends no metric.
 */
package com.dradavex.ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.since;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ad reports and the ua_imp metric as they reach the game. */
@RunWith(RobolectricTestRunner.class)
public class BBBReporterTest {

	@Test
	public void placementReportAndUaImpressionMetric() throws Exception {
		launchWithAds("mediation");
		int from = mark();
		BBBMediator.showPlacement("bonus", "", false, false);
		await(from, "UnityAdManager.adDidDismiss");
		// The metric message must appear among those since the mark; its text is matched whole.
		assertTrue(since(from).toString(), since(from).contains("UnityAdManager.sendMetricEvent(bonus_ua_imp_1)"));
		String report = await(from, "UnityAdManager.sendReport(ad_report_v2&ad_data&{\"name\":\"bonus\"");
		// matches() must cover the whole message, so the leading and trailing ".*" pad it, and the
		// pattern fixes the order load, show, dismiss.
		assertTrue(report, report.matches(".*\"mediationid\":\"med-2026-12\",\"events\":\\[\\{\"event\":\"load\",\"code\":213,.*"
				+ "\\{\"event\":\"show\",\"code\":214,.*\\{\"event\":\"dismiss\",\"code\":217,.*"));

		// the next show passes the target: no second metric
		from = mark();
		BBBMediator.showPlacement("bonus", "", false, false);
		await(from, "UnityAdManager.adDidDismiss");
		// indexOf returning -1 on the joined text means no message since the mark mentions
		// sendMetricEvent at all.
		assertEquals(-1, since(from).toString().indexOf("sendMetricEvent"));
	}
}
