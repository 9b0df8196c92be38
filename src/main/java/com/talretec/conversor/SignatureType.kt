/*
 * Two kinds of signature, enumerated as BIOMETRIC and DRAW.
 */
package com.talretec.conversor

enum class SignatureType { BIOMETRIC, DRAW }
