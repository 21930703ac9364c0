/*
 * Serializable holder for a single nullable radius value, left null by the no-argument
 * constructor.
 */
package com.renretor.cirrus;

import java.io.Serializable;

@SuppressWarnings("unused")
public class GeometryProperties implements Serializable {

  private Integer radiusInM;

  public GeometryProperties() {}

  public GeometryProperties(Integer radiusInM) {
    this.radiusInM = radiusInM;
  }

  public Integer getRadiusInM() {
    return radiusInM;
  }

  public void setRadiusInM(Integer radiusInM) {
    this.radiusInM = radiusInM;
  }
}
