/*
 * Reads what Compose screens show and acts on them the way a user would, through semantics rather
 * than pointer events. install() must run before a screen is created, so that its window
 * recomposer suspends infinite animations instead of spinning the clockless main looper. Every
 * query starts at nodes(), which idles the looper and gathers the semantics nodes of each window's
 * Compose roots, window by window. find() and near() pick nodes out of that list by their joined
 * texts. click() and type() then invoke the node's onClick or setText action directly and idle
 * again, so the next query sees the recomposed screen.
 */
package com.gardevo.eva.fragments.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.InfiniteAnimationPolicy;
import androidx.compose.ui.platform.WindowRecomposerPolicy;
import androidx.compose.ui.platform.WindowRecomposer_androidKt;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.gardevo.eva.host.Host;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Compose screens as a user meets them, without androidx.compose.ui.test: the semantics trees of
 * every Compose root in every window (activity, dialogs), read after the main looper ran.
 */
public final class ComposeTree {

    private ComposeTree() {
    }

    /**
     * The main looper here runs without a clock, so an endless animation (a progress spinner)
     * would keep it busy for ever: as Compose's own test host does, windows get recomposers whose
     * infinite animations wait. Call before a screen opens.
     */
    public static void install() {
        WindowRecomposerPolicy.INSTANCE.setFactory(view ->
                WindowRecomposer_androidKt.createLifecycleAwareWindowRecomposer(view, new InfiniteAnimationsWait(), null));
    }

    /**
     * The four Element methods forward to Kotlin's DefaultImpls, which gives the usual
     * single-element coroutine-context behaviour for this policy.
     */
    private static final class InfiniteAnimationsWait implements InfiniteAnimationPolicy {
        @Override
        public <R> Object onInfiniteOperation(Function1<? super Continuation<? super R>, ?> block, Continuation<? super R> continuation) {
            // The continuation is never resumed and block never runs, so an infinite animation's
            // coroutine stays suspended and leaves the looper free to go idle.
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }

        @Override
        public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
            return CoroutineContext.Element.DefaultImpls.get(this, key);
        }

        @Override
        public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
            return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
        }

        @Override
        public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
            return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
        }

        @Override
        public CoroutineContext plus(CoroutineContext context) {
            return CoroutineContext.Element.DefaultImpls.plus(this, context);
        }
    }

    /**
     * Idling first applies pending recompositions. Windows are walked in the order
     * getViewRootNames returns them, and nodes within a window in tree order, so find() and near()
     * take a later match to mean a later window.
     */
    public static List<SemanticsNode> nodes() {
        Host.idle();
        List<SemanticsNode> out = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) collect(windows.getRootView(name), out);
        return out;
    }

    private static void collect(View view, List<SemanticsNode> out) {
        // Recursion continues below a Compose root as well, so Compose roots nested inside views
        // that another root hosts are collected too.
        if (view instanceof RootForTest) {
            // Uses the merged tree, so a node that merges its descendants carries their texts in
            // its own config.
            out.addAll(SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) view).getSemanticsOwner(), true, true));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** A node's texts: its text, editable text and content description. */
    public static String text(SemanticsNode node) {
        // Each present piece is followed by a space and the result is trimmed; for example, text
        // ["Name"] with editable text "Bob" gives "Name Bob". A node with none of the three gives
        // "".
        SemanticsConfiguration c = node.getConfig();
        StringBuilder b = new StringBuilder();
        List<AnnotatedString> texts = SemanticsConfigurationKt.getOrNull(c, SemanticsProperties.INSTANCE.getText());
        if (texts != null) for (AnnotatedString t : texts) b.append(t.getText()).append(' ');
        AnnotatedString edit = SemanticsConfigurationKt.getOrNull(c, SemanticsProperties.INSTANCE.getEditableText());
        if (edit != null) b.append(edit.getText()).append(' ');
        List<String> descriptions = SemanticsConfigurationKt.getOrNull(c, SemanticsProperties.INSTANCE.getContentDescription());
        if (descriptions != null) for (String d : descriptions) b.append(d).append(' ');
        return b.toString().trim();
    }

    /**
     * Lists only non-empty texts; the failure messages use this list to show what was on screen.
     */
    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (SemanticsNode n : nodes()) {
            String t = text(n);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** The last node (the topmost window's) whose texts contain text and that has the action. */
    private static SemanticsNode find(String text, androidx.compose.ui.semantics.SemanticsPropertyKey<?> action) {
        // found is overwritten for every match, so the last one wins. For each node whose texts
        // contain text, the walk goes up through its ancestors to the first one that has the
        // action, such as a button around a label. A text match with no such ancestor is skipped.
        SemanticsNode found = null;
        for (SemanticsNode n : nodes()) {
            if (!text(n).contains(text)) continue;
            for (SemanticsNode p = n; p != null; p = p.getParent()) {
                if (SemanticsConfigurationKt.getOrNull(p.getConfig(), action) != null) {
                    found = p;
                    break;
                }
            }
        }
        // A failure lists every visible text, so a wrong label or a screen that never opened shows
        // up in the message.
        if (found == null) throw new AssertionError("nothing to act on shows \"" + text + "\" in " + texts());
        return found;
    }

    public static void click(String text) {
        click(find(text, SemanticsActions.INSTANCE.getOnClick()));
    }

    @SuppressWarnings("unchecked")
    private static void click(SemanticsNode node) {
        ((AccessibilityAction<Function0<Boolean>>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick())).getAction().invoke();
        Host.idle();
    }

    /**
     * Clicks, in the smallest part of the screen around the node showing anchor that holds one,
     * the clickable node showing text (with text null: a switch or check box) nearest to anchor's
     * line.
     */
    public static void clickNear(String anchor, String text) {
        click(near(anchor, text));
    }

    /** Whether the switch or check box next to anchor is on. */
    public static boolean isOn(String anchor) {
        return near(anchor, null).getConfig().get(SemanticsProperties.INSTANCE.getToggleableState()) == androidx.compose.ui.state.ToggleableState.On;
    }

    /**
     * The anchor is the last node whose texts contain anchor. The scope then widens from that node
     * up through its parents until some subtree holds a matching clickable node, and the candidate
     * whose vertical centre lies closest to the anchor's wins. For example, with the anchor at
     * y=100 and candidates at 90 and 140, distances 10 and 40 pick 90. Because the comparison is
     * strict, a tie keeps the earlier candidate.
     */
    private static SemanticsNode near(String anchor, String text) {
        SemanticsNode from = null;
        for (SemanticsNode n : nodes()) if (text(n).contains(anchor)) from = n;
        if (from == null) throw new AssertionError("nothing shows \"" + anchor + "\" in " + texts());
        float y = centerY(from);
        for (SemanticsNode scope = from; scope != null; scope = scope.getParent()) {
            List<SemanticsNode> found = new ArrayList<>();
            clickables(scope, text, found);
            SemanticsNode target = null;
            for (SemanticsNode n : found) {
                if (target == null || Math.abs(centerY(n) - y) < Math.abs(centerY(target) - y)) target = n;
            }
            if (target != null) return target;
        }
        throw new AssertionError("nothing to click near \"" + anchor + "\"");
    }

    private static float centerY(SemanticsNode n) {
        androidx.compose.ui.geometry.Rect r = n.getBoundsInRoot();
        // Uses bounds in root coordinates, which is comparable here because every candidate lies
        // in the anchor's own tree.
        return (r.getTop() + r.getBottom()) / 2;
    }

    private static void clickables(SemanticsNode node, String text, List<SemanticsNode> out) {
        SemanticsConfiguration c = node.getConfig();
        // When text is null, any node with a toggleable state matches, whatever it shows. Either
        // way the node must also have an onClick action.
        boolean match = text == null ? SemanticsConfigurationKt.getOrNull(c, SemanticsProperties.INSTANCE.getToggleableState()) != null : text(node).contains(text);
        if (match && SemanticsConfigurationKt.getOrNull(c, SemanticsActions.INSTANCE.getOnClick()) != null) out.add(node);
        for (SemanticsNode child : node.getChildren()) clickables(child, text, out);
    }

    /** Types into the text field labelled label (its label is part of its texts). */
    @SuppressWarnings("unchecked")
    public static void type(String label, String value) {
        // setText replaces the field's whole content with value, given without spans, and the
        // looper then idles so the new state settles.
        SemanticsNode n = find(label, SemanticsActions.INSTANCE.getSetText());
        ((AccessibilityAction<Function1<AnnotatedString, Boolean>>) n.getConfig().get(SemanticsActions.INSTANCE.getSetText()))
                .getAction().invoke(new AnnotatedString(value, new ArrayList<>(), new ArrayList<>()));
        Host.idle();
    }
}
