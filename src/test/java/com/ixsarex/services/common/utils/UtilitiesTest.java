package com.ixsarex.services.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void namingUtilsSplitsWordsAndKeepsSmallWordsLowerCase() {
        assertEquals("first_name_2", NamingUtils.convertToUnderscore("FirstName2"));
        assertEquals("Name of the Account", NamingUtils.convertToDisplayName("nameOfTheAccount"));
    }
}
