/*
 * Adds a work directory option and a rate-limiting argument group to the script parameters, plus
 * helpers that test, read, write and delete files in that directory. Each helper resolves its path
 * against workDir through WorkingDirUtils.prepareWorkingDirectoryPath, so all of them see the same
 * location. I/O failures are logged and rethrown as IllegalStateException.
 */
package com.pelvaro.console.runner.common.cmdparams.common;

import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import com.pelvaro.console.runner.common.cmdparams.ratelimit.RateLimitingParameters;
import com.pelvaro.console.runner.common.utils.WorkingDirUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Slf4j
@Getter
@Command
public abstract class CommonParameters extends SourceCodeParameters {

	/**
	 * The field initializer matches defaultValue, so workDir is ./work even when the object is
	 * built without picocli parsing.
	 */
	@Option(
			names = {"--work-dir", "-wd"},
			description = "Path to work directory. The script runner will store the contexts files here. The file content might be changed during the ${COMMAND-NAME} execution " +
					"and might be used in next ${COMMAND-NAME} execution. It will be created if it does not exist. The default directory is ${DEFAULT-VALUE}.",
			paramLabel = "./path/to/work/dir",
			defaultValue = "./work"
	)
	@Setter
	@Accessors(chain = true)
	private Path workDir = Path.of("./work");

	/**
	 * exclusive = false lets both rate-limit options be given together; picocli leaves the field
	 * null when neither of them appears.
	 */
	@ArgGroup(exclusive = false, heading = "%nRate limiting parameters%n")
	@Setter
	@Accessors(chain = true)
	private RateLimitingParameters rateLimitingParameters;

	public boolean isFileExistInWorkDir(Path file) {
		return WorkingDirUtils.prepareWorkingDirectoryPath(workDir, file).toFile().exists();
	}

	/**
	 * File must be closed after using
	 */
	public InputStream readFileFromWorkDir(Path file) {
		Path workdirFile = WorkingDirUtils.prepareWorkingDirectoryPath(workDir, file);
		try {
			return Files.newInputStream(workdirFile, StandardOpenOption.READ);
		} catch (IOException e) {
			log.error("Error while reading file.", e);
			throw new IllegalStateException(e);
		}
	}

	public void writeToWorkDirFile(Path file, String content) {
		Path workdirFile = WorkingDirUtils.prepareWorkingDirectoryPath(workDir, file);
		WorkingDirUtils.createIfMissing(workdirFile);
		// CREATE together with TRUNCATE_EXISTING makes a new file or replaces all of an existing
		// file, so shorter content leaves no old tail behind.
		try {
			// it will throw if it fails so no need to check the result explicitly
			Files.writeString(workdirFile, content, WRITE, TRUNCATE_EXISTING, StandardOpenOption.CREATE);
		} catch (IOException e) {
			log.error("Error during the saving data to path '{}'", workdirFile.toAbsolutePath());
			throw new IllegalStateException(e);
		}
	}

	public void removeFileFromWorkDir(Path file) {
		Path workdirFile = WorkingDirUtils.prepareWorkingDirectoryPath(workDir, file);
		try {
			// A file that is already absent is not treated as an error.
			Files.deleteIfExists(workdirFile);
		} catch (IOException e) {
			log.error("Error during the deleting file in path '{}'", workdirFile.toAbsolutePath());
			throw new IllegalStateException(e);
		}
	}

}
