package com.apptimize;

// The caller's settings, handed in to the core.
public class Settings {
}
