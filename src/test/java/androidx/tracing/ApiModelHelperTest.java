/*
 * Checks ApiModelHelper's factories and casts against the Android ad-services model classes under
 * Robolectric. Each newXBuilder factory must give a builder whose built object reports back the
 * values set on it or passed to the factory. Each toX method must act as a checked cast: it hands
 * back the same object, lets null through and throws ClassCastException for any other type.
 */
package androidx.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.adservices.common.AdData;
import android.adservices.common.AdTechIdentifier;
import android.adservices.customaudience.CustomAudience;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelperTest {
	/**
	 * One URI serves as every render, origin, destination and update address, so each check
	 * compares against this single value.
	 */
	private static final Uri SITE = Uri.parse("https://example.test");

	@Test
	public void buildersBuildFromTheValuesGiven() {
		AdData ad = ApiModelHelper.newAdDataBuilder().setRenderUri(SITE).setMetadata("{\"id\":1}").build();
		assertEquals(SITE, ad.getRenderUri());
		assertEquals("{\"id\":1}", ad.getMetadata());

		// The registration request gets a one-element list of the params built here, and it must
		// report an equal list and the given top origin.
		WebSourceParams source = ApiModelHelper.newWebSourceParamsBuilder(SITE).setDebugKeyAllowed(true).build();
		WebSourceRegistrationRequest sources = ApiModelHelper
				.newWebSourceRegistrationRequestBuilder(Collections.singletonList(source), SITE).build();
		assertEquals(Collections.singletonList(source), sources.getSourceParams());
		assertEquals(SITE, sources.getTopOriginUri());

		List<WebTriggerParams> triggerParams =
				Collections.singletonList(ApiModelHelper.newWebTriggerParamsBuilder(SITE).build());
		WebTriggerRegistrationRequest triggers =
				ApiModelHelper.newWebTriggerRegistrationRequestBuilder(triggerParams, SITE).build();
		assertEquals(triggerParams, triggers.getTriggerParams());
		assertEquals(SITE, triggers.getDestination());

		assertEquals("sdk", ApiModelHelper.newGetTopicsRequestBuilder().setAdsSdkName("sdk").build().getAdsSdkName());
		assertEquals(Collections.singletonList(SITE), ApiModelHelper.newDeletionRequestBuilder()
				.setOriginUris(Collections.singletonList(SITE)).build().getOriginUris());

		CustomAudience audience = ApiModelHelper.newCustomAudienceBuilder()
				.setBuyer(AdTechIdentifier.fromString("example.test")).setName("shoes")
				.setDailyUpdateUri(SITE).setBiddingLogicUri(SITE).build();
		assertEquals("shoes", audience.getName());
	}

	@Test
	public void castsPassTheirOwnTypeAndNullOnly() {
		// The numbers only make a valid Topic; nothing reads them back.
		Topic topic = new Topic(1L, 2L, 3);
		GetTopicsResponse response = new GetTopicsResponse.Builder(Collections.singletonList(topic)).build();
		// assertSame, not assertEquals: a cast must return the very object it was given, not an
		// equal copy.
		assertSame(topic, ApiModelHelper.toTopic(topic));
		assertSame(response, ApiModelHelper.toGetTopicsResponse(response));
		assertNull(ApiModelHelper.toTopic(null));
		assertNull(ApiModelHelper.toGetTopicsResponse(null));
		assertNull(ApiModelHelper.toTopicsManager(null));
		// The lambda ignores the result, so the exception has to come from the call itself; each
		// wrong argument is the other model object built in this test.
		assertThrows(ClassCastException.class, () -> ApiModelHelper.toTopic(response));
		assertThrows(ClassCastException.class, () -> ApiModelHelper.toGetTopicsResponse(topic));
		assertThrows(ClassCastException.class, () -> ApiModelHelper.toTopicsManager(topic));
		assertEquals(TopicsManager.class, ApiModelHelper.topicsManagerClass());
	}
}
