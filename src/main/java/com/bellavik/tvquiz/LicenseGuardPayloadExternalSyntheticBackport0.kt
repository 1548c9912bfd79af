package com.bellavik.tvquiz
