/*
 * Builds a Java subject from a script value by reading named members, converting and validating
 * each one, and passing valid results to callbacks that fill in the subject. Exceptions thrown
 * while reading, validating or applying a member are recorded as invalidation causes instead of
 * propagating, so one pass can gather many problems. Nested members and array elements get child
 * contexts kept in subContexts, and a parent callback runs only when the child recorded no causes
 * of its own. isValid and the fail-cause maps walk that tree and name each cause by a dotted path
 * of identifiers.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.util.PolyglotValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ScriptValidationContext<SUBJECT> implements ValidationExceptionCause<SUBJECT> {

  private final SUBJECT validationSubject;
  private final String identifier;
  /**
   * Package-private so ScriptValidationException can wrap new objects through it with asValue.
   */
  final PolyglotValue value;
  /**
   * Causes recorded directly on this context; causes of children stay in their own contexts and
   * are reached through subContexts.
   */
  private final List<Exception> invalidationCauses = new ArrayList<>();
  /**
   * Children in merge order, raw-typed because their subjects can differ from SUBJECT; kept even
   * when invalid so their causes stay reachable.
   */
  private final List<ScriptValidationContext> subContexts = new ArrayList<>();

  public SUBJECT getValidationSubject() {
    return this.validationSubject;
  }

  /**
   * {@inheritDoc}
   * @return validation subject
   */
  @Override
  public SUBJECT getSuccessfullyValidated() {
    return this.validationSubject;
  }

  public ScriptValidationContext(PolyglotValue value, String identifier, SUBJECT validationSubject) {
    this.value = value;
    this.identifier = identifier;
    this.validationSubject = validationSubject;
  }

  /**
   * Points another context at a new value while keeping its identifier, subject, causes and
   * children; the lists are fresh copies, but the child contexts inside them are the same objects.
   */
  public ScriptValidationContext(PolyglotValue value, ScriptValidationContext<SUBJECT> context) {
    this.value = value;
    this.identifier = context.identifier;
    this.validationSubject = context.validationSubject;
    this.invalidationCauses.addAll(context.invalidationCauses);
    this.subContexts.addAll(context.subContexts);
  }

  private void addInvalidationCause(Exception cause) {
    this.invalidationCauses.add(cause);
  }

  /**
   * Shortcut overloads for each type fill in a no-op validator, a null default, or both, then
   * delegate to the four-argument form.
   */
  public void doWithMemberString(String identifier, BiConsumer<String, SUBJECT> doIfValid) {
    this.doWithMemberString(identifier, (i, s) -> {}, null, doIfValid);
  }

  public void doWithMemberString(String identifier, Validator<String> validator,
      BiConsumer<String, SUBJECT> doIfValid) {
    this.doWithMemberString(identifier, validator, null, doIfValid);
  }

  public void doWithMemberString(String identifier, String defaultValue,
      BiConsumer<String, SUBJECT> doIfValid) {
    this.doWithMemberString(identifier, (i, s) -> {}, defaultValue, doIfValid);
  }

  public void doWithMemberString(String identifier, Validator<String> validator,
      String defaultValue, BiConsumer<String, SUBJECT> doIfValid) {
    this.doWithMember(identifier, (polyglotValue, t) -> {
      // A missing member yields defaultValue directly; a present one is converted by
      // PolyglotValue, which is also given the default. With no default and no member, the
      // validator and the callback receive null.
      String val = polyglotValue == null ? defaultValue : polyglotValue.asString(defaultValue);
      // A throwing validator skips the callback; the exception is caught by doWithMember and
      // recorded on this context.
      validator.validateOrThrow(identifier, val);
      doIfValid.accept(val, t);
    });
  }

  public void doWithMemberBoolean(String identifier, BiConsumer<Boolean, SUBJECT> doIfValid) {
    this.doWithMemberBoolean(identifier, (i, b) -> {}, null, doIfValid);
  }

  public void doWithMemberBoolean(String identifier, Validator<Boolean> validator,
      BiConsumer<Boolean, SUBJECT> doIfValid) {
    this.doWithMemberBoolean(identifier, validator, null, doIfValid);
  }

  public void doWithMemberBoolean(String identifier, Boolean defaultValue,
      BiConsumer<Boolean, SUBJECT> doIfValid) {
    this.doWithMemberBoolean(identifier, (i, b) -> {}, defaultValue, doIfValid);
  }

  public void doWithMemberBoolean(String identifier, Validator<Boolean> validator,
      Boolean defaultValue, BiConsumer<Boolean, SUBJECT> doIfValid) {
    this.doWithMember(identifier, (polyglotValue, t) -> {
      Boolean val =
          polyglotValue == null ? defaultValue : polyglotValue.asBoolean(defaultValue);
      validator.validateOrThrow(identifier, val);
      doIfValid.accept(val, t);
    });
  }

  public void doWithMemberInteger(String identifier, BiConsumer<Integer, SUBJECT> doIfValid) {
    this.doWithMemberInteger(identifier, (i, b) -> {}, null, doIfValid);
  }

  public void doWithMemberInteger(String identifier, Validator<Integer> validator,
      BiConsumer<Integer, SUBJECT> doIfValid) {
    this.doWithMemberInteger(identifier, validator, null, doIfValid);
  }

  public void doWithMemberInteger(String identifier, Integer defaultValue,
      BiConsumer<Integer, SUBJECT> doIfValid) {
    this.doWithMemberInteger(identifier, (i, b) -> {}, defaultValue, doIfValid);
  }

  public void doWithMemberInteger(String identifier, Validator<Integer> validator,
      Integer defaultValue, BiConsumer<Integer, SUBJECT> doIfValid) {
    this.doWithMember(identifier, (polyglotValue, t) -> {
      Integer val =
          polyglotValue == null ? defaultValue : polyglotValue.asInt(defaultValue);
      validator.validateOrThrow(identifier, val);
      doIfValid.accept(val, t);
    });
  }

  public void doWithMemberDouble(String identifier, BiConsumer<Double, SUBJECT> doIfValid) {
    this.doWithMemberDouble(identifier, (i, b) -> {}, null, doIfValid);
  }

  public void doWithMemberDouble(String identifier, Validator<Double> validator,
      BiConsumer<Double, SUBJECT> doIfValid) {
    this.doWithMemberDouble(identifier, validator, null, doIfValid);
  }

  public void doWithMemberDouble(String identifier, Double defaultValue,
      BiConsumer<Double, SUBJECT> doIfValid) {
    this.doWithMemberDouble(identifier, (i, b) -> {}, defaultValue, doIfValid);
  }

  public void doWithMemberDouble(String identifier, Validator<Double> validator,
      Double defaultValue, BiConsumer<Double, SUBJECT> doIfValid) {
    this.doWithMember(identifier, (polyglotValue, t) -> {
      Double val = polyglotValue == null ? defaultValue : polyglotValue.asDouble(defaultValue);
      validator.validateOrThrow(identifier, val);
      doIfValid.accept(val, t);
    });
  }

  /**
   * Passes the raw member through unchanged, so the validator sees null when the member is absent.
   */
  public void doWithMember(String identifier, Validator<PolyglotValue> validator,
      BiConsumer<PolyglotValue, SUBJECT> doIfValid) {
    this.doWithMember(identifier, Function.identity(), validator, doIfValid);
  }

  public <T> void doWithMember(String identifier,
      Function<PolyglotValue, T> mapper, Validator<T> validator,
      BiConsumer<T, SUBJECT> doIfValid) {
    this.doWithMember(identifier, (polyglotValue, t) -> {
      // The mapper also receives null for an absent member; whatever it throws becomes a cause,
      // just like a validation failure.
      T mappedValue = mapper.apply(polyglotValue);
      validator.validateOrThrow(identifier, mappedValue);
      doIfValid.accept(mappedValue, t);
    });
  }

  /**
   * Base of all member readers: looks up the member, hands it (or null when absent) together with
   * the subject to the consumer, and records any exception, NullPointerException included, as a
   * cause on this context.
   */
  public void doWithMember(String identifier, BiConsumer<PolyglotValue, SUBJECT> consumer) {
    try {
      PolyglotValue member;
      if (value.hasMember(identifier)) {
        member = value.getMember(identifier);
      } else {
        member = null;
      }
      consumer.accept(member, this.validationSubject);
    } catch (Exception e) {
      this.addInvalidationCause(e);
    }
  }

  /**
   * Validates a nested object member in its own child context with a fresh subject from
   * subjectSupplier, then lets mergeContext attach that child and apply doWhenValid. Unlike the
   * flat readers, a NullPointerException here propagates; other exceptions are recorded on this
   * parent context, not on the child.
   */
  public <MEMBER_SUBJECT> void doWithMember(String identifier,
      Supplier<MEMBER_SUBJECT> subjectSupplier,
      Consumer<ScriptValidationContext<MEMBER_SUBJECT>> memberHandler,
      BiConsumer<MEMBER_SUBJECT, SUBJECT> doWhenValid) {
    try {
      MEMBER_SUBJECT subject = subjectSupplier.get();
      PolyglotValue member;
      if (value.hasMember(identifier)) {
        member = value.getMember(identifier);
      } else {
        // An absent member is replaced by a value wrapping a plain new Object(), so the child
        // context never wraps null and the handler still runs.
        member = value.asValue(new Object());
      }
      ScriptValidationContext<MEMBER_SUBJECT> context =
          new ScriptValidationContext<>(member, identifier, subject);
      memberHandler.accept(context);
      mergeContext(context, doWhenValid);
    } catch (NullPointerException e) {
      throw e;
    } catch (Exception e) {
      this.addInvalidationCause(e);
    }
  }

  /**
   * An absent array member adds no children and no cause. Each element gets its own subject and
   * child context under the same identifier, which is how filterSubContexts later collects all
   * elements of one array.
   */
  public <CHILD_SUBJECT> void doWithMemberArray(String identifier, Supplier<CHILD_SUBJECT> supplier,
      Consumer<ScriptValidationContext<CHILD_SUBJECT>> actionConsumer,
      BiConsumer<CHILD_SUBJECT, SUBJECT> doWhenValid) {
    if (value.hasMember(identifier)) {
      PolyglotValue values = value.getMember(identifier);

      values.doOnArrayElements((polyglotValue -> {
        CHILD_SUBJECT subject = supplier.get();
        ScriptValidationContext subContext =
            new ScriptValidationContext<>(polyglotValue, identifier, subject);
        mergeContext(subContext, actionConsumer, doWhenValid);
      }));
    }
  }

  /**
   * Runs checks on the assembled subject itself, such as rules across several fields; anything
   * thrown is recorded on this context.
   */
  public void doValidationOnSubject(Consumer<SUBJECT> subjectConsumer) {
    try {
      subjectConsumer.accept(this.validationSubject);
    } catch (Exception e) {
      this.addInvalidationCause(e);
    }
  }

  /**
   * Adopts a child context that the caller has already filled, with no further action.
   */
  public <CHILD_SUBJECT> void mergeContext(ScriptValidationContext<CHILD_SUBJECT> subContext,
      BiConsumer<CHILD_SUBJECT, SUBJECT> doWhenValid) {
    mergeContext(subContext, unused -> {
    }, doWhenValid);
  }

  private <CHILD_SUBJECT> void mergeContext(ScriptValidationContext<CHILD_SUBJECT> subContext,
      Consumer<ScriptValidationContext<CHILD_SUBJECT>> actionConsumer,
      BiConsumer<CHILD_SUBJECT, SUBJECT> doWhenValid) {
    // The child is attached before the action runs, so even a child that fails stays in the tree
    // and counts against isValid and the full cause map.
    this.subContexts.add(subContext);
    actionConsumer.accept(subContext);
    // Only the child's own causes are checked: a child whose descendants failed but which recorded
    // nothing itself still triggers doWhenValid.
    if (subContext.invalidationCauses.isEmpty()) {
      try {
        doWhenValid.accept(subContext.validationSubject, this.validationSubject);
      } catch (NullPointerException e) {
        throw e;
      } catch (Exception e) {
        // A failing doWhenValid is charged to this parent context, because the child's own
        // validation passed.
        this.addInvalidationCause(e);
      }
    }
  }

  /**
   * Valid only if this context and every descendant, at any depth, have no causes.
   */
  public boolean isValid() {
    return this.invalidationCauses.isEmpty()
        && this.subContexts.stream().allMatch(ScriptValidationContext::isValid);
  }

  protected <T> Optional<ScriptValidationContext> getSubContext(String identifier, Class<T> tClass) {
    return this.filterSubContexts(identifier, tClass).findFirst();
  }

  /**
   * Gathers all children under one identifier into a single result: every matching subject, valid
   * or not, plus each child's full causes, with paths starting at the child's identifier rather
   * than this context's.
   */
  protected <T> ListValidationExceptionCause<T> mergeSubContextsToValidationFailures(String identifier,
      Class<T> tClass) {
    ListValidationExceptionCause<T> result = new ListValidationExceptionCause<>();

    this.filterSubContexts(identifier, tClass).forEach(subContext -> {
      result.addSubject((T) subContext.getValidationSubject());
      result.addValidationFailCauses(subContext.getFullValidationFailCauses());
    });

    return result;
  }

  /**
   * Matches the exact identifier and the subject's runtime class, so subjects of tClass subclasses
   * also match.
   */
  protected <T> Stream<ScriptValidationContext> filterSubContexts(String identifier, Class<T> tClass) {
    return this.subContexts.stream().filter(
        subContext -> subContext.identifier.equals(identifier)
            && (tClass.isAssignableFrom(subContext.getValidationSubject().getClass()))
    );
  }

  @Override
  public Map<String, List<Exception>> getValidationFailCauses() {
    // Only causes recorded on this context, not on its children.
    return getValidationFailCausesRecursive("", false);
  }

  @Override
  public Map<String, List<Exception>> getFullValidationFailCauses() {
    return getValidationFailCausesRecursive("", true);
  }

  private Map<String, List<Exception>> getValidationFailCausesRecursive(String pathStart,
      boolean recursive) {
    // Insertion order keeps this context's own causes first, followed by each child's causes in
    // merge order.
    Map<String, List<Exception>> result = new LinkedHashMap<>();
    String path;
    // Identifiable subjects add their id to the path so array elements can be told apart; for
    // identifier "actions", name "name" and value " send " the segment is actions[name="send"],
    // with the value trimmed and a null value read as empty.
    if (this.validationSubject instanceof Identifiable) {
      Identifiable identifiable = (Identifiable) this.validationSubject;
      String identifierValue = StringUtils.trimToEmpty(identifiable.getIdentifierValue());
      String id = identifiable.getIdentifierName() + "=\"" + identifierValue + "\"";
      path = pathStart + identifier + "[" + id + "]";
    } else {
      path = pathStart + identifier;
    }

    if (!this.invalidationCauses.isEmpty()) {
      addToResult(result, path, this.invalidationCauses);
    }

    // Children get this path plus a dot as their prefix, e.g. "integration.model". Elements whose
    // subjects are not Identifiable produce equal paths, and their causes are merged into one
    // list.
    if (recursive) {
      for (ScriptValidationContext subContext : subContexts) {
        Map<String, List<Exception>> subResult =
            subContext.getValidationFailCausesRecursive(path + ".", true);
        subResult.forEach((subPath, exceptions) -> addToResult(result, subPath, exceptions));
      }
    }

    return result;
  }

  private static void addToResult(Map<String, List<Exception>> result, String path,
      List<Exception> exceptions) {
    // A new path gets a fresh list, so the map never holds the caller's list; an existing path has
    // the new exceptions appended.
    result.compute(path, (s, oldValue) -> {
      if (oldValue == null) {
        oldValue = new ArrayList<>();
      }
      oldValue.addAll(exceptions);
      return oldValue;
    });
  }

  /**
   * Aggregate over sibling contexts that share an identifier, created only by
   * mergeSubContextsToValidationFailures through the private constructor. Both cause getters
   * return the same live, unordered map, since the paths in it already name every level.
   */
  static class ListValidationExceptionCause<T> implements ValidationExceptionCause<List<T>> {
    Map<String, List<Exception>> exceptions = new HashMap<>();
    private final List<T> subjects = new ArrayList<>();

    private ListValidationExceptionCause() {
    }

    /**
     * {@inheritDoc}
     * @return validation subject
     */
    @Override
    public List<T> getSuccessfullyValidated() {
      return subjects;
    }

    public void addSubject(T subject) {
      this.subjects.add(subject);
    }

    public void addValidationFailCauses(Map<String, List<Exception>> causes) {
      for (Map.Entry<String, List<Exception>> entry : causes.entrySet()) {
        // Paths that repeat across siblings, such as two non-Identifiable elements, end up in one
        // merged list.
        addToResult(this.exceptions, entry.getKey(), entry.getValue());
      }
    }

    @Override
    public Map<String, List<Exception>> getFullValidationFailCauses() {
      return this.exceptions;
    }

    @Override
    public Map<String, List<Exception>> getValidationFailCauses() {
      return this.exceptions;
    }
  }

}
