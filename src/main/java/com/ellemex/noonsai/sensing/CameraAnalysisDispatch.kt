package com.ellemex.noonsai.sensing

import com.google.android.gms.tasks.Task

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Task 콜백을 주어진 실행기에서 실행하고, 실행기가 작업을 거부하면
 * 호출한 스레드에서 바로 실행합니다.
 */
object CameraAnalysisDispatch {
    /** 성공, 실패, 완료 콜백을 모두 주어진 실행기로 전달합니다. */
    fun <T> listen(
        task: Task<T>,
        executor: Executor,
        onSuccess: (T) -> Unit,
        onFailure: (Exception) -> Unit,
        onComplete: () -> Unit,
    ) {
        // If the executor has been shut down, the callback runs on the thread delivering the
        // result, so no callback is lost.
        val completionExecutor = Executor { work ->
            try {
                executor.execute(work)
            } catch (e: RejectedExecutionException) {
                work.run()
            }
        }
        // onComplete runs after both success and failure.
        task
            .addOnSuccessListener(completionExecutor) { result -> onSuccess(result) }
            .addOnFailureListener(completionExecutor) { error -> onFailure(error) }
            .addOnCompleteListener(completionExecutor) { onComplete() }
    }
}
