/*
 * A suspend lambda that takes a scope, an argument array and a continuation. It runs
 * AirposUsbPrinterModule$definition$1$17$1 with the module under withContext and returns that
 * block's result. invoke builds a fresh instance for each call and starts it at label 0. label
 * then records that withContext was entered, so a later resumption just hands back the delivered
 * result.
 */
package expo.modules.airposusbprinter;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

public final class AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$20 extends SuspendLambda
        implements Function3<Object, Object, Object, Object> {
    int label;
    final AirposUsbPrinterModule module;

    public AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$20(Continuation continuation,
            AirposUsbPrinterModule module) {
        super(3, continuation);
        this.module = module;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Label 1 means a resumption after withContext suspended. A failed result is rethrown
        // here; otherwise it becomes this lambda's result.
        if (this.label != 0) {
            if (this.label != 1) {
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            ResultKt.throwOnFailure(result);
            return result;
        }
        ResultKt.throwOnFailure(result);
        // Runs the block on the IO dispatcher.
        Function2 block = new AirposUsbPrinterModule$definition$1$17$1(module, null);
        // Set before the call, so a later resume takes the label 1 branch instead of starting the
        // block again.
        this.label = 1;
        Object value = BuildersKt.withContext(Dispatchers.getIO(), block, this);
        // COROUTINE_SUSPENDED is passed up so the caller suspends. Any other value means the block
        // finished without suspending.
        if (value == suspended) {
            return suspended;
        }
        return value;
    }

    @Override
    public Object invoke(Object scope, Object args, Object continuation) {
        return invoke((CoroutineScope) scope, (Object[]) args, (Continuation) continuation);
    }

    public final Object invoke(CoroutineScope scope, Object[] args, Continuation<Object> continuation) {
        // A new instance per call keeps label state from being shared between invocations.
        return new AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$20(continuation, module)
                .invokeSuspend(Unit.INSTANCE);
    }
}
