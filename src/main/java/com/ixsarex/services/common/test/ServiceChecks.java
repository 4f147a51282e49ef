/*
 * Static checks that a ReactiveService is well formed in tests. They cover non-null metadata and
 * version, action metadata, the provider file registering the class, consistency of the default
 * entity model, parameter group membership, and translations of the service template.
 * performAllBasicServiceChecks runs six of them in a fixed order, and the first failure stops the
 * rest. The localization path reads the template stream and detects whether it is a zip. It
 * extracts the sapp file and the per-language translation JSON, parses both into a SappModel, and
 * then compares each language's checksum with the model's checksum.
 */
package com.ixsarex.services.common.test;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.util.Lists;
import com.google.common.collect.ImmutableMap;
import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.model.EntityUtils;
import com.ixsarex.services.common.test.model.SappModel;
import com.ixsarex.services.common.test.model.SappModelTranslation;
import com.ixsarex.services.common.test.model.SappWithTranslationsDto;
import com.ixsarex.services.common.utils.I18nUtil;
import com.ixsarex.services.common.utils.JsonUtil;
import com.ixsarex.services.spi.ConfigurationParameterGroup;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ServiceActionMetadata;
import com.ixsarex.services.spi.ServiceMetadata;
import com.ixsarex.services.spi.ServiceResources;
import com.ixsarex.services.spi.StandardParameterGroup;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.update.ServiceUpdate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Assertions;

public final class ServiceChecks {

  /**
   * Classpath location of the provider file that the JDK ServiceLoader reads for the
   * ReactiveService interface.
   */
  private static final String META_INF_SERVICE_FILE_PATH = "META-INF/services/com.ixsarex.services.spi.ReactiveService";

  private ServiceChecks() {
  }

  /**
   * The EntityModelHandler overload of testServiceEntities is not part of this run.
   */
  public static void performAllBasicServiceChecks(ReactiveService service) throws Exception {
    testServiceMetaData(service);
    testActionsMetaData(service);
    testServiceMetaInf(service);
    testServiceEntities(service);
    testServiceParameterGrouping(service);
    testServiceLocalization(service);
  }

  /**
   * Only non-null metadata and a non-null name are required for each action. A service with no
   * actions passes.
   */
  public static void testActionsMetaData(ReactiveService service) {
    Collection<ReactiveServiceAction> actions = service.getActions();
    for (ReactiveServiceAction action : actions) {
      ServiceActionMetadata actionMetadata = action.metadata();
      Assertions.assertNotNull(actionMetadata, "Service metadata must be defined for class " + action.getClass());
      Assertions.assertNotNull(actionMetadata.name(), "Service name");
    }
  }

  public static void testServiceMetaData(ReactiveService service) {
    ServiceMetadata serviceMetadata = service.getMetadata();
    Assertions.assertNotNull(serviceMetadata, "Service metadata must be defined");

    String serviceVersion = serviceMetadata.version();
    Assertions.assertNotNull(serviceVersion, "Service version must be defined");

    List<ServiceUpdate> updates = service.getUpdates();
    Assertions.assertNotNull(updates, "Service updates should not be null");
  }

  /**
   * Runs five model checks from EntityUtils on the default entities, in this order.
   */
  public static void testServiceEntities(ReactiveService service) {
    List<? extends Entity> entities = service.getDefaultEntities();
    EntityUtils.checkReferenceIntegrity(entities);
    EntityUtils.detectDuplicateEntityNames(entities);
    EntityUtils.detectDuplicateAttributeNames(entities);
    EntityUtils.checkReferenceGroups(entities);
    EntityUtils.checkPKPresent(entities);
  }

  /**
   * The file is looked up through the service class's own class loader. Its whole content is
   * joined and trimmed, so a single class-name line with surrounding whitespace passes, while a
   * file listing a second provider does not equal the name and fails.
   */
  public static void testServiceMetaInf(ReactiveService service) throws Exception {
    try (InputStream is = service.getClass().getClassLoader().getResourceAsStream(META_INF_SERVICE_FILE_PATH)) {
      Assertions.assertNotNull(is, "Service file must be present");

      String className = new BufferedReader(new InputStreamReader(is))
          .lines()
          .collect(Collectors.joining("\n"))
          .trim();
      Assertions.assertEquals(service.getClass().getName(), className, "Service file content must equal service class name");
    }
  }

  /**
   * Checks the Java bean classes of all entities known to the handler rather than the service's
   * default entities.
   */
  public static void testServiceEntities(EntityModelHandler entityModelHandler) {
    EntityUtils.checkEntityJavaBeanFollowsConventions(entityModelHandler.getAllEntitiesMetaData());
  }

  /**
   * A parameter passes if its group id is among the declared groups or equals the DEFAULT group's
   * id, so the default group need not be declared.
   */
  public static void testServiceParameterGrouping(ReactiveService service) {
    List<String> groupIds = service.getParameterGroups().stream()
        .map(ConfigurationParameterGroup::getId)
        .collect(Collectors.toList());

    service.getParameters().forEach(parameter -> {
          Assertions.assertTrue(
              groupIds.contains(parameter.groupId()) || parameter.groupId().equals(StandardParameterGroup.DEFAULT.getId()),
              String.format("Parameter \"%s\" group \"%s\" must be present in the group list %s", parameter.getId(), parameter.groupId(), groupIds)
          );

        }
    );
  }

  /**
   * A service without a template returns here with no checks. Otherwise the model needs a
   * non-blank checksum and a default-language translation, and each language whose checksum
   * differs is collected: with model checksum a, en at a and fr at b, the failure lists [fr].
   */
  public static void testServiceLocalization(ReactiveService service) {
    ServiceResources resources = service.getResources();
    ServiceMetadata serviceMetadata = service.getMetadata();
    InputStream mappStream = resources.template();
    if (mappStream == null) {
      return;
    }
    SappWithTranslationsDto sappWithTranslationsDto = unzipMappInputStream(mappStream, "file.sapp");
    SappModel sappModel = loadSappTemplate(serviceMetadata.name(), sappWithTranslationsDto);

    String translationChecksum = sappModel.getTranslationChecksum();
    Assertions.assertFalse(StringUtils.isBlank(translationChecksum), "Missing default localization");
    Assertions.assertTrue(sappModel.getTranslations().containsKey(I18nUtil.DEFAULT_LANGUAGE), String.format("Missing default localization %s", I18nUtil.DEFAULT_LANGUAGE));

    List<String> changedTranslationKeys = Lists.newArrayList();
    sappModel.getTranslations().forEach((language, translationKeys) -> {
      if (!translationChecksum.equals(translationKeys.checksum())) {
        changedTranslationKeys.add(language);
      }
    });

    Assertions.assertTrue(changedTranslationKeys.isEmpty(),
        String.format("Service name \"%s\" version \"%s\" has changed translation keys %s",
            serviceMetadata.name(),
            serviceMetadata.version(),
            changedTranslationKeys));
  }

  /**
   * The whole stream is read into memory and closed by the try block. Non-zip bytes are wrapped as
   * the sapp stream as they are, and an IOException is rethrown as IllegalStateException.
   */
  private static SappWithTranslationsDto unzipMappInputStream(InputStream inputStream, String fileName) {
    try (InputStream ignored = inputStream) {
      byte[] data = IOUtils.toByteArray(inputStream);
      if (isZippedData(data)) {
        return extractFileAndTranslationsFromZip(data, fileName);
      }
      return new SappWithTranslationsDto(new ByteArrayInputStream(data));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Walks every entry. An entry whose base name equals fileName in any folder becomes the sapp
   * stream, and a later match replaces an earlier one. Every other file must yield a language from
   * its name or extraction fails, and its bytes are parsed as JSON. ImmutableMap.Builder.build
   * throws on duplicate keys, so two files for one language fail.
   */
  private static SappWithTranslationsDto extractFileAndTranslationsFromZip(byte[] data, String fileName) throws IOException {
    SappWithTranslationsDto sappDto = new SappWithTranslationsDto();
    try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(data))) {
      ImmutableMap.Builder<String, JsonNode> mapBuilder = ImmutableMap.builder();
      ZipEntry zipEntry;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        if (matchFileName(zipEntry, fileName)) {
          // While positioned on an entry, reading the zip stream stops at that entry's end, so
          // only this file's bytes are copied.
          sappDto.setSappStream(new ByteArrayInputStream(IOUtils.toByteArray(zipInputStream)));
        } else if (!zipEntry.isDirectory()) {
          String language = I18nUtil.getLanguageFromFileName(zipEntry.getName());
          if (StringUtils.isNotBlank(language)) {
            byte[] translationBytes = IOUtils.toByteArray(zipInputStream);
            JsonNode translationsJson = JsonUtil.objectMapper().readTree(translationBytes);
            mapBuilder.put(language, translationsJson);
          } else {
            throw new IllegalStateException(String.format("Ignore zip entry = '%s'.", zipEntry.getName()));
          }
        }
      }
      sappDto.setTranslations(mapBuilder.build());
    }

    // Checked after the loop because the sapp file may appear anywhere among the entries.
    if (sappDto.getSappStream() == null) {
      throw new IllegalStateException(String.format("Zip doesn't contain file '%s'.", fileName));
    }

    return sappDto;
  }

  /**
   * Data counts as a zip only if a first entry can be read. Other bytes yield no entry or an
   * IOException, and either gives false.
   */
  private static boolean isZippedData(byte[] data) {
    try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(data))) {
      return zipInputStream.getNextEntry() != null;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Only the last path segment is compared, so both file.sapp and a/b/file.sapp match.
   */
  private static boolean matchFileName(ZipEntry zipEntry, String fileName) {
    return !zipEntry.isDirectory() && FilenameUtils.getName(zipEntry.getName()).equals(fileName);
  }

  /**
   * The try block closes the original sapp stream after its bytes are copied. Any parse or
   * conversion error is wrapped together with the template name, and the result is the parsed
   * model that setTranslations returns.
   */
  private static SappModel loadSappTemplate(String templateName, SappWithTranslationsDto sappWithTranslationsDto) {
    try (InputStream ignored = sappWithTranslationsDto.getSappStream()) {
      InputStream sappData = new ByteArrayInputStream(IOUtils.toByteArray(sappWithTranslationsDto.getSappStream()));
      ObjectMapper objectMapper = JsonUtil.objectMapper();
      JsonNode sappTree = objectMapper.readTree(sappData);
      return objectMapper.treeToValue(sappTree, SappModel.class)
          .setTranslations(toSappModelTranslations(sappWithTranslationsDto.getTranslations()));
    } catch (Exception e) {
      throw new IllegalStateException("Error while parsing Sapp template: " + templateName, e);
    }
  }

  /**
   * Keys stay as language codes; each JSON tree is bound to SappModelTranslation, and a binding
   * error becomes IllegalStateException.
   */
  private static Map<String, SappModelTranslation> toSappModelTranslations(Map<String, JsonNode> translations) {
    return translations.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
      try {
        return JsonUtil.objectMapper().treeToValue(entry.getValue(), SappModelTranslation.class);
      } catch (JsonProcessingException e) {
        throw new IllegalStateException("Error while parsing translations file", e);
      }
    }));
  }
}
