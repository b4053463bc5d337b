package org.selvovan.trafload; public class TrafloadUtils {}
