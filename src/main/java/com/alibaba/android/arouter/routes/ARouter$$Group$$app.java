/*
 * Fills the ARouter route table for the "app" group, mapping path strings to Android activity
 * classes. The router passes its own map to loadInto, and this class writes one entry per path.
 * Each path appears twice, as the map key and again inside the RouteMeta, so a lookup by key and
 * the stored path agree. Every entry is an ACTIVITY route in group "app" with no parameter type
 * map, priority -1 and extra Integer.MIN_VALUE, so entries differ only in path and target class.
 * No state is kept between calls; everything lives in the map the caller supplies.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.lorvoro.nook_client.FilePickerActivity;
import com.lorvoro.nook_client.MainActivity;
import com.lorvoro.nook_client.chatbot.ChatbotActivity;
import com.lorvoro.nook_client.help.HelpAndCustomerActivity;
import com.lorvoro.nook_client.history.HistoryReviewActivity;
import com.lorvoro.nook_client.login.ui.LoginActivity;
import com.lorvoro.nook_client.notification.NotificationCenterActivity;
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2Activity;
import com.lorvoro.nook_client.page.energy.EnergyActivity;
import com.lorvoro.nook_client.page.evaluation.EvaluationActivity;
import com.lorvoro.nook_client.page.evaluation.EvaluationOptionsActivity;
import com.lorvoro.nook_client.page.experience.ExperienceDetailActivity;
import com.lorvoro.nook_client.page.favorites.FavoritesActivity;
import com.lorvoro.nook_client.page.home.goal.GoalPlanActivity;
import com.lorvoro.nook_client.page.home.taskdetail.TaskDetailActivity;
import com.lorvoro.nook_client.page.mbti_result.MBTIResultActivity;
import com.lorvoro.nook_client.page.mbti_result.MBTIShareActivity;
import com.lorvoro.nook_client.page.profile.MyPageActivity;
import com.lorvoro.nook_client.page.profile.PlayerAvatarActivity;
import com.lorvoro.nook_client.page.profile.UserProfileActivity;
import com.lorvoro.nook_client.page.square.PostDetailActivity;
import com.lorvoro.nook_client.qrcode.QRCodeActivity;
import com.lorvoro.nook_client.qrscan.QRCodeScanActivity;
import com.lorvoro.nook_client.report.ReportActivity;
import com.lorvoro.nook_client.settings.AboutNookActivity;
import com.lorvoro.nook_client.settings.AlgorithmAnnouncementActivity;
import com.lorvoro.nook_client.settings.CancelAccountActivity;
import com.lorvoro.nook_client.settings.SettingsActivity;
import com.lorvoro.nook_client.settings.TeenModeActivity;
import com.lorvoro.nook_client.settings.TeenModeCloseActivity;
import com.lorvoro.nook_client.settings.VerifyIdentityActivity;

import java.util.Map;

/**
 * As an IRouteGroup, this class is found through its group name and loaded by the router on
 * demand, when a path in group "app" is first requested, rather than being read up front.
 */
public class ARouter$$Group$$app implements IRouteGroup {
  /**
   * Writes 31 entries into atlas with put, so an existing key is replaced rather than duplicated,
   * and a second call leaves the same 31 entries; atlas must be non-null and writable.
   */
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Worked example: a request for "/app/about_nook" takes group "app" from the first path
    // segment, reaches this class, and after loadInto the key resolves to AboutNookActivity; the
    // fourth argument must equal that first segment, or the entry is filed under a group the path
    // never selects.
    atlas.put("/app/about_nook", RouteMeta.build(RouteType.ACTIVITY, AboutNookActivity.class, "/app/about_nook", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/algorithm_announcement", RouteMeta.build(RouteType.ACTIVITY, AlgorithmAnnouncementActivity.class, "/app/algorithm_announcement", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/cancel_account", RouteMeta.build(RouteType.ACTIVITY, CancelAccountActivity.class, "/app/cancel_account", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/chatbot", RouteMeta.build(RouteType.ACTIVITY, ChatbotActivity.class, "/app/chatbot", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/energy", RouteMeta.build(RouteType.ACTIVITY, EnergyActivity.class, "/app/energy", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/evaluation", RouteMeta.build(RouteType.ACTIVITY, EvaluationActivity.class, "/app/evaluation", "app", null, -1, Integer.MIN_VALUE));
    // "/app/evaluation/options" is its own exact key with no link in the map to "/app/evaluation";
    // it still belongs to group "app", because only the first segment picks the group.
    atlas.put("/app/evaluation/options", RouteMeta.build(RouteType.ACTIVITY, EvaluationOptionsActivity.class, "/app/evaluation/options", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/experience_detail", RouteMeta.build(RouteType.ACTIVITY, ExperienceDetailActivity.class, "/app/experience_detail", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/favorites_center", RouteMeta.build(RouteType.ACTIVITY, FavoritesActivity.class, "/app/favorites_center", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/file_picker_demo", RouteMeta.build(RouteType.ACTIVITY, FilePickerActivity.class, "/app/file_picker_demo", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/goal_plan", RouteMeta.build(RouteType.ACTIVITY, GoalPlanActivity.class, "/app/goal_plan", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/help_customer", RouteMeta.build(RouteType.ACTIVITY, HelpAndCustomerActivity.class, "/app/help_customer", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/history_review", RouteMeta.build(RouteType.ACTIVITY, HistoryReviewActivity.class, "/app/history_review", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/login", RouteMeta.build(RouteType.ACTIVITY, LoginActivity.class, "/app/login", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/main", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/app/main", "app", null, -1, Integer.MIN_VALUE));
    // Keys match by String equality, so callers must write the camel-case "qrCode" exactly;
    // "/app/main/qrcode" would not find this entry.
    atlas.put("/app/main/qrCode", RouteMeta.build(RouteType.ACTIVITY, QRCodeActivity.class, "/app/main/qrCode", "app", null, -1, Integer.MIN_VALUE));
    // This segment uses a hyphen where other paths here use underscores, so requests must spell it
    // "mbti-result" for the key to match.
    atlas.put("/app/mbti-result", RouteMeta.build(RouteType.ACTIVITY, MBTIResultActivity.class, "/app/mbti-result", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/mbti-result/share", RouteMeta.build(RouteType.ACTIVITY, MBTIShareActivity.class, "/app/mbti-result/share", "app", null, -1, Integer.MIN_VALUE));
    // Path words do not follow class names here ("/app/mine" opens MyPageActivity while
    // "/app/profile" opens UserProfileActivity), so check this table for the target before
    // navigating.
    atlas.put("/app/mine", RouteMeta.build(RouteType.ACTIVITY, MyPageActivity.class, "/app/mine", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/notification_center", RouteMeta.build(RouteType.ACTIVITY, NotificationCenterActivity.class, "/app/notification_center", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/onboarding_v2", RouteMeta.build(RouteType.ACTIVITY, OnboardingV2Activity.class, "/app/onboarding_v2", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/player_avatar", RouteMeta.build(RouteType.ACTIVITY, PlayerAvatarActivity.class, "/app/player_avatar", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/post_detail", RouteMeta.build(RouteType.ACTIVITY, PostDetailActivity.class, "/app/post_detail", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/profile", RouteMeta.build(RouteType.ACTIVITY, UserProfileActivity.class, "/app/profile", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/qr_scan", RouteMeta.build(RouteType.ACTIVITY, QRCodeScanActivity.class, "/app/qr_scan", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/report", RouteMeta.build(RouteType.ACTIVITY, ReportActivity.class, "/app/report", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/settings", RouteMeta.build(RouteType.ACTIVITY, SettingsActivity.class, "/app/settings", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/task_detail", RouteMeta.build(RouteType.ACTIVITY, TaskDetailActivity.class, "/app/task_detail", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/teen_mode", RouteMeta.build(RouteType.ACTIVITY, TeenModeActivity.class, "/app/teen_mode", "app", null, -1, Integer.MIN_VALUE));
    // "/app/teen_mode_close" is a separate key and not a sub-path of "/app/teen_mode", since no
    // slash divides them.
    atlas.put("/app/teen_mode_close", RouteMeta.build(RouteType.ACTIVITY, TeenModeCloseActivity.class, "/app/teen_mode_close", "app", null, -1, Integer.MIN_VALUE));
    atlas.put("/app/verify_identity", RouteMeta.build(RouteType.ACTIVITY, VerifyIdentityActivity.class, "/app/verify_identity", "app", null, -1, Integer.MIN_VALUE));
  }
}
