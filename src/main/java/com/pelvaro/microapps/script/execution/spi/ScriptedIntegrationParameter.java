/*
 * Mutable description of one integration parameter: its name, data type, label, description,
 * required and secret flags, and default value. It can be built through the builder, through
 * toBuilder copies, through either constructor or through chained setters. The secret flag selects
 * the parameters checked by ScriptedIntegration.validateSecretIntegrationParameterValues.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ScriptedIntegrationParameter implements IntegrationParameterDefinition {

  /**
   * Each FIELD_NAME constant spells the name of the matching field below; for example,
   * SECRET_FIELD_NAME is "secret", the same name as the secret flag.
   */
  public static final String NAME_FIELD_NAME = "name";
  public static final String TYPE_FIELD_NAME = "type";
  public static final String LABEL_FIELD_NAME = "label";
  public static final String DESCRIPTION_FIELD_NAME = "description";
  public static final String REQUIRED_FIELD_NAME = "required";
  public static final String SECRET_FIELD_NAME = "secret";
  public static final String DEFAULT_VALUE_FIELD_NAME = "defaultValue";

  private String name;
  private DataTypeDefinition type;
  private String label;
  private String description;
  private boolean required;
  private boolean secret;
  private Object defaultValue;
}
