/*
 * Exception whose message summarizes a map of validation causes keyed by path, and whose stack
 * trace prints each cause's trace under its path. When built from a context, it uses that
 * context's full, recursive causes.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.ScriptExecutionException;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScriptValidationContextException extends ScriptExecutionException {

  private final Map<String, List<Exception>> exceptionCauses;

  public ScriptValidationContextException(String message, ScriptValidationContext<?> context) {
    this(message, context.getFullValidationFailCauses());
  }

  public ScriptValidationContextException(String message,
      Map<String, List<Exception>> exceptionCauses) {
    super(buildMessage(message, exceptionCauses));
    this.exceptionCauses = exceptionCauses;
  }

  /**
   * With more than one path, each entry reads "Invalid object at 'p' (messages)" and entries are
   * comma-separated; with one path only its messages appear, without the path, and an empty map
   * gives "message caused by: []".
   */
  public static String buildMessage(String message,
      Map<String, List<Exception>> exceptionCauses) {
    StringBuilder sb = new StringBuilder();
    sb.append(message).append(" caused by: [");
    if (exceptionCauses.size() > 1) {
      String separator = "";
      for (Map.Entry<String, List<Exception>> entry : exceptionCauses.entrySet()) {
        sb.append(separator).append(prepareMessage(entry))
            .append(" (").append(prepareMessageForEntry(entry)).append(")");
        separator = ", ";

      }
    } else {
      for (Map.Entry<String, List<Exception>> entry : exceptionCauses.entrySet()) {
        sb.append(prepareMessageForEntry(entry));
      }
    }

    sb.append("]");
    return sb.toString();
  }

  private static String prepareMessageForEntry(Map.Entry<String, List<Exception>> entry) {
    // Messages of one path's exceptions are space-joined, falling back to the simple class name
    // when a message is null, e.g. "bad name NullPointerException".
    return entry.getValue().stream()
        .map(exception -> {
          if (exception.getMessage() != null) {
            return exception.getMessage();
          } else {
            return exception.getClass().getSimpleName();
          }
        })
        .collect(Collectors.joining(" "));
  }

  @Override
  public void printStackTrace(PrintStream stream) {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream));
    printStackTrace(writer);
    // the wrapped stream is not owned here, so flush instead of closing
    writer.flush();
  }

  @Override
  public void printStackTrace(PrintWriter writer) {
    // The exception's own trace comes first, then a heading for each path followed by the trace of
    // each cause at that path.
    super.printStackTrace(writer);
    for (Map.Entry<String, List<Exception>> entry : exceptionCauses.entrySet()) {
      writer.println(prepareMessage(entry) + ":");
      for (Exception exception : entry.getValue()) {
        exception.printStackTrace(writer);
      }
    }
  }

  private static String prepareMessage(Map.Entry<String, List<Exception>> cause) {
    return "Invalid object at '" + cause.getKey() + "'";
  }

}
