/*
 * Contract for a validation result: the subject built so far, the causes keyed by path for the top
 * level only, and the full set including nested levels.
 */
package com.pelvaro.microapps.script.execution.validation;

import java.util.List;
import java.util.Map;

public interface ValidationExceptionCause<SUBJECT> {

  SUBJECT getSuccessfullyValidated();

  Map<String, List<Exception>> getFullValidationFailCauses();

  Map<String, List<Exception>> getValidationFailCauses();

}
