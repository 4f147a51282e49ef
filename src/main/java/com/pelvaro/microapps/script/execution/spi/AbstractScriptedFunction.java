/*
 * Base for a named script function: it stores the function's name and the polyglot value that runs
 * it, and the name also serves as its identifier.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.validation.Identifiable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The no-argument constructor has package access, so only classes in this package can extend the
 * class; the chained setters return the instance.
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractScriptedFunction implements Identifiable {
  protected String name;
  protected PolyglotValue function;

  @Override
  public String getIdentifierValue() {
    return name;
  }
}
