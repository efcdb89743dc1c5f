package com.velvelor.breezeptt.terminal_mode.smartbtn;
