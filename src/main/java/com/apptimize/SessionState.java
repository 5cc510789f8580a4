package com.apptimize;

// The caller's session state, handed in to the core.
public class SessionState {
}
