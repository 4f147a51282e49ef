/*
 * Mutable description of one action parameter: its name, display name, data type, required flag
 * and default value. It can be built through the builder, through toBuilder copies, through either
 * constructor or through chained setters, and its name is also its identifier.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.spi.definition.ActionParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.DataTypeDefinition;
import com.pelvaro.microapps.script.execution.validation.Identifiable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
public class ScriptedActionParameter implements Identifiable, ActionParameterDefinition {

  private String name;
  private String displayName;
  private DataTypeDefinition type;
  private boolean required;
  private Object defaultValue;

  @Override
  public String getIdentifierValue() {
    return name;
  }
}
