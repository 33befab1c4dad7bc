/*
 * Shows a modal celebration after a task is added. It is a full-screen dimmed Dialog holding a
 * white sheet anchored to the bottom. The sheet contains a looping trophy animation over a static
 * background image, two lines of text filled from TaskAddedInfo (the title and the total count),
 * and a black pill button. Control leaves only through the two callbacks: onDismiss fires from the
 * dialog's dismiss request and from taps on the dimmed area, and onViewTask fires from the pill.
 * Neither callback closes anything here, so the caller owns visibility and must stop composing
 * this function for the dialog to disappear.
 */
package com.lorvoro.nook_client.chatbot.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.chatbot.model.TaskAddedInfo
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 🎉 챗봇으로 새 task가 추가되었을 때 띄우는 축하 오버레이.
 * 흐리게 깔린 시트(bottom sheet) 모양으로, 가운데 trophy Lottie + 추가된 task 제목과
 * 전체 task 개수 텍스트 + pill 형태의 버튼.
 *
 * [onViewTask] 는 pill 버튼 클릭.
 * [onDismiss] 는 외부 영역 클릭 / 뒤로가기.
 */
@Composable
fun TaskAddedSuccessDialog(
    info: TaskAddedInfo,
    onDismiss: () -> Unit,
    onViewTask: () -> Unit,
) {

    // Turning off usePlatformDefaultWidth lets the content span the full window width instead of
    // the platform's narrower dialog width. Turning off decorFitsSystemWindows keeps the window
    // from insetting the content for the system bars, so the scrim and the bottom-anchored sheet
    // can reach the screen edges.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // This Box is the scrim. It fills the dialog, paints the translucent black, and its
        // ripple-less clickable sends any tap the sheet does not consume to onDismiss.
        // BottomCenter alignment pins the sheet to the bottom edge, so onDismiss has two entry
        // points: this tap and the dialog's own dismiss request.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.black_alphaCC)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // 시트 본체 — 위쪽 모서리만 20dp 둥글게.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(Color(0xFFFFFFFF))
                    // 시트 본체에는 ripple 없는 no-op clickable 을 두어 탭이 scrim 으로 전달되지 않게 한다.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { /* no-op */ },
                    ),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // trophy Lottie — 200dp.
                // 배경 이미지 위에 등장하도록 박스로 감싸 stack.
                val composition by rememberLottieComposition(
                    LottieCompositionSpec.RawRes(R.raw.task_added_badge),
                )
                // The Image is declared before LottieAnimation, so it draws underneath, and both
                // fill the same 200dp square. Until the raw resource has loaded, composition is
                // null and only the background image is visible.
                Box(
                    modifier = Modifier.size(200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // 배경 이미지 — Lottie 가 컨테이너 전체 비율에 맞춰 그려지므로
                    // 배경 이미지도 정사각형 박스 안에 fit.
                    Image(
                        painter = painterResource(R.drawable.ic_task_added_badge_bg),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    // trophy 애니메이션 — 2배속 playback.
                    // iterations=Int.MAX_VALUE 로 multi-pass 반복, contentScale=Fit 으로 컨테이너 안에 맞춤.
                    LottieAnimation(
                        composition = composition,
                        modifier = Modifier.fillMaxSize(),
                        speed = 2.0f,
                        iterations = Int.MAX_VALUE,
                        contentScale = ContentScale.Fit,
                    )
                }
                // trophy 영역과 제목 텍스트 사이 간격.
                Spacer(modifier = Modifier.height(8.dp))
                // info.title is passed as a format argument to the string resource, so the
                // resource's placeholder decides where the title sits in the sentence. A long
                // title wraps across lines, and each line stays centred.
                Text(
                    text = stringResource(R.string.chatbot_task_added_title, info.title),
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
                // 제목과 task 개수 텍스트 사이 간격.
                Spacer(modifier = Modifier.height(4.dp))
                // info.totalTasks is formatted into the week-count string, so what the number
                // counts comes from TaskAddedInfo rather than from this composable. The 0.4 alpha
                // dims the whole line beneath the title.
                Text(
                    text = stringResource(R.string.chatbot_task_added_week_count, info.totalTasks),
                    modifier = Modifier.alpha(0.4f),
                    color = ColorPalette.textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 26.sp,
                )
                // In the pill below, modifier order matters. The shadow comes before clip, so the
                // 8.6dp shadow is drawn outside the clipped outline. The clickable comes after
                // clip and background, so its ripple is bounded by the rounded shape. A 40dp
                // radius on a 44dp-tall box exceeds the 22dp half-height and is clamped to it,
                // giving fully rounded ends.
                Spacer(modifier = Modifier.height(24.dp))
                // pill 버튼
                Box(
                    modifier = Modifier
                        .width(154.dp)
                        .height(44.dp)
                        .shadow(
                            elevation = 8.6.dp,
                            shape = RoundedCornerShape(40.dp),
                            ambientColor = ColorPalette.shadow111014_alpha1A,
                            spotColor = ColorPalette.shadow111014_alpha1A,
                        )
                        .clip(RoundedCornerShape(40.dp))
                        .border(
                            width = 0.6.dp,
                            color = ColorPalette.border8B8B8B_alpha78,
                            shape = RoundedCornerShape(40.dp),
                        )
                        .background(Color.Black)
                        .clickable(onClick = onViewTask),
                    contentAlignment = Alignment.Center,
                ) {
                    // The pill has a fixed 154 by 44dp size, so a longer translated label gains no
                    // extra room. It wraps within the 154dp width, and any text past 44dp of
                    // height is cut off by the clip.
                    Text(
                        text = stringResource(R.string.task_completion_btn_view_tasks),
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 24.sp,
                    )
                }
                // 시트 하단 여백.
                Spacer(modifier = Modifier.height(80.dp))
            }
        }
    }
}
