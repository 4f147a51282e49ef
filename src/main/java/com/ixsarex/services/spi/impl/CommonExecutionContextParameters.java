package com.ixsarex.services.spi.impl;

/**
 * Constant names shared by execution contexts; a private constructor prevents instances.
 */
public final class CommonExecutionContextParameters {

  /**
   * {@link ActionExecutionContext#parameters()} name to detect
   * if a {@link ReactiveService#getEntities} request is executed.
   */
  public static final String PARAM_GET_ENTITIES = "GET_ENTITIES";

  /**
   * {@link ExecutionContext#context()} parameter for service id
   */
  public static final String CONTEXT_SERVICE_ID = "SERVICE_ID";

  private CommonExecutionContextParameters() {
  }
}
