package com.fenrozo.vsa.schoolapp.utils;

// The app's shared constants; the Portal implements it and reads none of them yet.
public interface Constants {
}
