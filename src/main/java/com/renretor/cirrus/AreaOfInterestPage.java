/*
 * A page of areas of interest returned by the REST service, adding nothing to PageWrapper.
 */
package com.renretor.cirrus;

public class AreaOfInterestPage extends PageWrapper<AreaOfInterest> {

}
