/*
 * Empty request body with no fields; Gson writes it as an empty JSON object.
 */
package com.lormelix.dto;

public class CompleteRequestDTO {
}
