// Stand-in for Firebase Cloud Messaging's Unity activity; it adds nothing to Unity's activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
