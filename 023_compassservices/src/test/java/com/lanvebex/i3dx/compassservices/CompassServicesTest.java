/*
 * Checks that the services, taken from the FactoryService singleton, fold the joined rows into one
 * parent business object that holds its children. It also checks the preference validator's
 * limits: a JSON object of at most 1024 characters is accepted, and longer or malformed text
 * raises JsonException.
 */
package com.lanvebex.i3dx.compassservices;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.compassservices.bo.Industry;
import com.lanvebex.i3dx.compassservices.bo.Role;
import com.lanvebex.i3dx.compassservices.bo.Solution;
import com.lanvebex.i3dx.compassservices.util.UserCompassPreferenceValidator;

import jakarta.json.JsonException;

/** The services turn the joined rows into one parent holding its children; the preference validator's limits. */
class CompassServicesTest {

    private final CompassServices services = FactoryService.getInstance().getCompassService();

    @Test
    void industrySolutionAndProcessHoldTheirChildren() {
        Industry aero = services.retrieveIndustrySolutions("IND-AERO");
        assertEquals("Aerospace & Defense", aero.title());
        assertEquals(Set.of("SOL-AIRFRAME", "SOL-CABIN"), aero.solutions().stream().map(Solution::id).collect(Collectors.toSet()));

        Solution airframe = services.retrieveSolutionProcesses("SOL-AIRFRAME");
        assertEquals(2, airframe.process().size());

        // Only the first role the set yields is checked for its brand.
        Set<Role> roles = services.retrieveProcessRoles("PRC-SIMUL").roles();
        assertEquals("SIMULIA", roles.iterator().next().brand());
    }

    @Test
    void validatorTakesOneJsonObjectOfAtMost1024Characters() {
        // The wrapper {"a":""} is 8 characters, so the filler is 1016 characters. The first
        // payload is then exactly 1024 characters, and the second, one x longer, is 1025.
        String filler = "x".repeat(1024 - "{\"a\":\"\"}".length());
        assertDoesNotThrow(() -> UserCompassPreferenceValidator.validate("{\"a\":\"" + filler + "\"}"));
        JsonException oversized = assertThrows(JsonException.class,
                () -> UserCompassPreferenceValidator.validate("{\"a\":\"" + filler + "x\"}"));
        assertTrue(oversized.getMessage().contains("oversized"));
        // A truncated object must fail with a format error, which is a separate message from the
        // size error.
        JsonException format = assertThrows(JsonException.class, () -> UserCompassPreferenceValidator.validate("{\"a\":"));
        assertTrue(format.getMessage().contains("format error"));
    }
}
