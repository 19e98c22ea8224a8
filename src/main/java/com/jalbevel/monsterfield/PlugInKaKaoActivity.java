package com.jalbevel.monsterfield;

import android.app.Activity;

// 게임의 메인 액티비티: 결제가 끝나면 이리로 돌아온다
public class PlugInKaKaoActivity extends Activity {
}
