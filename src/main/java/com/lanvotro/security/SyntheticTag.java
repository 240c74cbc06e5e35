package com.lanvotro.security;

// Marker type for the package-level DefaultPermissionCollection constructor.
class SyntheticTag {}
