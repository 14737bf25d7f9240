/*
 * Reads a String at index 0 as uri and a List at index 1 as pixels from the argument array. It
 * runs AirposUsbPrinterModule$definition$1$9$1 with them and the module under withContext, and
 * returns the block's result. invoke makes a fresh instance per call, stores the array in args,
 * and starts invokeSuspend at label 0. Label 1 marks a resumption after withContext suspended.
 */
package expo.modules.airposusbprinter;

import java.util.List;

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

public final class AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$8 extends SuspendLambda
        implements Function3<Object, Object, Object, Object> {
    Object args;
    int label;
    final AirposUsbPrinterModule module;

    public AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$8(Continuation continuation,
            AirposUsbPrinterModule module) {
        super(3, continuation);
        this.module = module;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Label 1 means withContext already ran and resumed this coroutine. A failed result is
        // rethrown; otherwise it is returned as is.
        if (this.label != 0) {
            if (this.label != 1) {
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
            ResultKt.throwOnFailure(result);
            return result;
        }
        ResultKt.throwOnFailure(result);
        // Fewer than two elements throws ArrayIndexOutOfBoundsException, and a wrong element type
        // throws ClassCastException.
        Object[] values = (Object[]) args;
        List pixels = (List) values[1];
        String uri = (String) values[0];
        // Runs the block on the IO dispatcher.
        Function2 block = new AirposUsbPrinterModule$definition$1$9$1(uri, module, pixels, null);
        // Set before suspending, so the resume goes to the label 1 branch instead of rebuilding
        // the block.
        this.label = 1;
        Object value = BuildersKt.withContext(Dispatchers.getIO(), block, this);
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
        AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$8 coroutine = new AirposUsbPrinterModule$definition$lambda$40$$inlined$Coroutine$8(continuation,
                module);
        // Must be assigned before invokeSuspend, which reads it at label 0.
        coroutine.args = args;
        return coroutine.invokeSuspend(Unit.INSTANCE);
    }
}
