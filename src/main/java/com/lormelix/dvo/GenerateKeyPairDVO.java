package com.lormelix.dvo;

/**
 * Result of CardKeyPairGeneration.CreateRSA2048; it carries no values.
 */
public class GenerateKeyPairDVO {
}
