/*
 * ORMLite field persister that stores a GeometryValue as a JSON string column through Gson and
 * reads it back. One shared instance is exposed through getSingleton. Null maps to null in both
 * directions.
 */
package com.renretor.cirrus;

import com.google.gson.Gson;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryValueJSONPersistType extends StringType {

  private static final Logger logger = LoggerFactory.getLogger(GeometryValueJSONPersistType.class);

  private static final GeometryValueJSONPersistType instance = new GeometryValueJSONPersistType();

  private static final Gson jsonMapper = new Gson();

  public static GeometryValueJSONPersistType getSingleton() {
    return instance;
  }

  private GeometryValueJSONPersistType() {
    super(SqlType.STRING, new Class[] { GeometryValue.class });
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
    if (javaObject == null) {
      return null;
    }

    // A serialization failure is logged and stored as null, so the column ends up empty rather
    // than failing the write.
    try {
      return jsonMapper.toJson(javaObject);
    } catch (Exception e) {
      logger.error("Failed to write json string: ", e);

      return null;
    }
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlResults, int columnPos) {
    if (sqlResults == null) {
      return null;
    }

    // A malformed stored string reads back as a null field instead of an exception.
    try {
      return jsonMapper.fromJson((String) sqlResults, GeometryValue.class);
    } catch (Exception e) {
      logger.error("Failed to parse json string: ", e);

      return null;
    }
  }
}
