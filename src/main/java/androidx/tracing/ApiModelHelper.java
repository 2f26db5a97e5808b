/*
 * Gives callers static factory methods for AdServices request and data builders, casts from Object
 * to Topics API types, and a class literal for TopicsManager. No method holds state or depends on
 * another, so calls may come in any order. Each method only delegates to one constructor, cast or
 * literal.
 */
package androidx.tracing;

import android.adservices.common.AdData;
import android.adservices.customaudience.CustomAudience;
import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.net.Uri;

import java.util.List;

/**
 * Outlined constructors and casts for AdServices API classes.
 */
public final class ApiModelHelper {

  public static AdData.Builder newAdDataBuilder() {
    return new AdData.Builder();
  }

  public static CustomAudience.Builder newCustomAudienceBuilder() {
    return new CustomAudience.Builder();
  }

  public static DeletionRequest.Builder newDeletionRequestBuilder() {
    return new DeletionRequest.Builder();
  }

  /**
   * The URI goes to the builder constructor unchanged, with no check here, so any validation
   * belongs to the builder.
   */
  public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri registrationUri) {
    return new WebSourceParams.Builder(registrationUri);
  }

  /**
   * The raw List is passed through unchecked, so this method does not verify that its elements are
   * WebSourceParams.
   */
  public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(
      List webSourceParams, Uri topOriginUri) {
    return new WebSourceRegistrationRequest.Builder(webSourceParams, topOriginUri);
  }

  public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri registrationUri) {
    return new WebTriggerParams.Builder(registrationUri);
  }

  public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
      List webTriggerParams, Uri destination) {
    return new WebTriggerRegistrationRequest.Builder(webTriggerParams, destination);
  }

  public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
    return new GetTopicsRequest.Builder();
  }

  /**
   * A plain Java cast: null comes back as null, and any other type throws ClassCastException here
   * rather than later.
   */
  public static GetTopicsResponse toGetTopicsResponse(Object getTopicsResponse) {
    return (GetTopicsResponse) getTopicsResponse;
  }

  public static Topic toTopic(Object topic) {
    return (Topic) topic;
  }

  public static TopicsManager toTopicsManager(Object topicsManager) {
    return (TopicsManager) topicsManager;
  }

  /**
   * Empty body with no side effects, returning at once.
   */
  public static void noOpFirst() {}

  public static void noOpSecond() {}

  /**
   * Yields the class object without creating or looking up a TopicsManager instance.
   */
  public static Class topicsManagerClass() {
    return TopicsManager.class;
  }

  public static void noOpThird() {}

  public static void noOpFourth() {}
}
